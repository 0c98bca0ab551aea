package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ga2.client.GetAmped2;
import ga2.client.LoggedOutClient;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.server.ChannelServerProcess;
import ga2.server.FreePorts;
import ga2.server.data.GameRegisterData;
import ga2.server.data.ServerSetting;
import ga2.server.db.LocalMariaDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.ResourceManager;

/**
 * The title's registration sends the new account through the channel server (MySQL databases,
 * server/server_mysql.conf) to the publisher's registration API; its loopback stand-in refuses,
 * and the refusal comes back to the client as the title shows it. Skipped when no MariaDB with
 * server/mysql's schema answers.
 */
public class AccountRegistrationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theRegistrationAPIsRefusalComesBack() throws Exception {
		Connection db = LocalMariaDB.connect();
		db.close();
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		for(String d : new String[]{"accs", "efx", "myroom", "special"}) tmp.newFolder("res", d);
		ResourceManager.addPath(new File(tmp.getRoot(), "res").getPath());
		ServerSocket api = host.GameRegisterStandIn.listen(FreePorts.portBase());

		int port = FreePorts.portBase();
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(new FileInputStream("server/server_mysql.conf"), "UTF-8");
		char[] buf = new char[4096];
		for(int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
		r.close();
		String dir = tmp.getRoot().getPath().replace('\\', '/')+"/";
		File f = tmp.newFile("server_mysql.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(sb.toString().replace("portbase = 7000;", "portbase = "+port+";")
			.replace("adminslaveport = 7400;", "adminslaveport = 0;").replace("\"server/", "\""+dir)
			.replace("127.0.0.1:5414", "127.0.0.1:"+api.getLocalPort()));
		w.close();
		ObjectReader or = new ObjectReader();
		or.readFile(null, f);
		ServerSetting sset = (ServerSetting)or.getReadObject();
		sset.stunserver.port = FreePorts.portBase();
		ServerSetting.setSetting(sset);
		ChannelServerProcess server = new ChannelServerProcess();
		File bbsdir = new File("server/bbs/1");
		boolean bbsexisted = bbsdir.isDirectory();
		server.init();
		try {
			// TitleScene.registproc, after the form's checks
			LoggedOutClient client = new LoggedOutClient();
			client.setUserID("newbie@example.com", "pw");
			ChannelInfo ci = new ChannelInfo();
			ci.chid = -1;
			ci.addr = new InetSocketAddress("127.0.0.1", port);
			GameRegisterData grd = (GameRegisterData)client.accountRegistration(ci, null);
			try {
				grd.getUserID();
				fail("registered");
			} catch(AmpedException e) {
				assertEquals(48, e.getErrorID());
			}
			// what the title's info popup shows
			assertEquals("Service_Not_Available", grd.getMessage());
		} finally {
			api.close();
			Field hook = ChannelServerProcess.class.getDeclaredField("shutdownthread");
			hook.setAccessible(true);
			Runtime.getRuntime().removeShutdownHook((Thread)hook.get(server));
			server.processLanShutdown();
			if(!bbsexisted) {
				bbsdir.delete();
				bbsdir.getParentFile().delete();
			}
		}
	}
}
