package ga2.server;

import ga2.client.GetAmped2;
import ga2.server.data.ServerSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.ResourceManager;

/**
 * The channel server a client test talks to: a server setting with its ports moved to free ones and
 * its "server/..." folders (file databases, logs) into the test's temp folder, started beside the
 * client's look and feel.
 */
public final class LocalChannelServer {
	/** the channel BBS folders are fixed at server/bbs/<chid> under the run directory */
	static final File bbsdir = new File("server/bbs");
	static boolean bbsexisted;
	/** the client's saved settings, which a screen may save again (the skin editor's exit, a shop's): put back at the stop */
	static final File clientsetting = new File("bin/cache/clientsetting");
	static byte[] savedsetting;
	/** the port base of the last server started */
	public static int port;

	public static ChannelServerProcess start(TemporaryFolder tmp, String conf) throws Exception {
		return start(tmp, conf, null);
	}

	/** the same, with changes to the settings once they are loaded, before the server starts */
	public static ChannelServerProcess start(TemporaryFolder tmp, String conf, Runnable settings) throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		if(settings != null) settings.run();
		// the server's preload walks these folders
		for(String d : new String[]{"accs", "efx", "myroom", "special"}) tmp.newFolder("res", d);
		ResourceManager.addPath(new File(tmp.getRoot(), "res").getPath());

		port = FreePorts.portBase();
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(new FileInputStream(conf), "UTF-8");
		char[] buf = new char[4096];
		for(int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
		r.close();
		String dir = tmp.getRoot().getPath().replace('\\', '/')+"/";
		File f = tmp.newFile("server.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(sb.toString().replace("portbase = 7000;", "portbase = "+port+";")
			.replace("adminslaveport = 7400;", "adminslaveport = 0;").replace("\"server/", "\""+dir));
		w.close();
		ObjectReader or = new ObjectReader();
		or.readFile(null, f);
		ServerSetting.setSetting((ServerSetting)or.getReadObject());
		bbsexisted = bbsdir.isDirectory();
		savedsetting = clientsetting.isFile() ? Files.readAllBytes(clientsetting.toPath()) : null;
		ChannelServerProcess server = new ChannelServerProcess();
		server.init();
		return server;
	}

	/** stops the server, and removes the BBS folder it made and the client's cache files of the users; the client's settings are put back */
	public static void stop(ChannelServerProcess server, String... users) throws Exception {
		Runtime.getRuntime().removeShutdownHook(server.shutdownthread);
		server.processLanShutdown();
		if(!bbsexisted) delete(bbsdir);
		if(savedsetting != null) Files.write(clientsetting.toPath(), savedsetting);
		else clientsetting.delete();
		File[] cache = new File("bin/cache").listFiles();
		for(int i = 0; cache != null && i < cache.length; i++) {
			for(String user : users) if(user != null && cache[i].getName().startsWith(user)) delete(cache[i]);
		}
	}

	static void delete(File f) {
		File[] l = f.listFiles();
		for(int i = 0; l != null && i < l.length; i++) delete(l[i]);
		f.delete();
	}
}
