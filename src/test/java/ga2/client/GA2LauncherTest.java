package ga2.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import raldelin.io.KxrDiff;
import raldelin.io.KxrFile;
import raldelin.util.RaldelinUtil;

/**
 * The launchers' update step against an update server on 127.0.0.1, in a run folder of its own.
 */
public class GA2LauncherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] PACKAGES = {"gs.kxr", "fs.kxr", "1.kxr", "2.kxr", "3.kxr", "4.kxr", "5.kxr"};

	Process java(File dir, File out, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.library.path="+new File("target/native").getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		Collections.addAll(cmd, args);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}

	static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static byte[] entry(File kxr, String path) throws Exception {
		KxrFile k = KxrFile.open(kxr.getPath(), PackageUpdater.getPW(kxr.getName()), "r");
		try {
			KxrFile.Entry e = k.getRoot();
			for(String n : path.split("/")) {
				e = e.getEntry(n);
				if(e == null) return null;
			}
			byte[] b = new byte[e.size()];
			e.getData(b);
			return b;
		} finally {
			k.close();
		}
	}

	static int version(File kxr) throws Exception {
		return ((Number)RaldelinUtil.fromByteArray(entry(kxr, "#version."+kxr.getName()))).intValue();
	}

	static void put(File kxr, String dir, String name, byte[] data) throws Exception {
		KxrFile k = KxrFile.open(kxr.getPath(), PackageUpdater.getPW(kxr.getName()), "rw");
		KxrFile.Entry e = k.getRoot();
		if(dir != null) {
			for(String d : dir.split("/")) {
				KxrFile.Entry c = e.getEntry(d);
				e = c != null ? c : k.mkdir(e, d);
			}
		}
		k.create(e, name, data, 0);
		k.close();
	}

	static void stamp(File kxr, int ver) throws Exception {
		put(kxr, null, "#version."+kxr.getName(), RaldelinUtil.toByteArray(Integer.valueOf(ver)));
	}

	/**
	 * A package at 0.1 (the settings packed from the repository's conf/game.conf), an update
	 * server listing 0.1 and 0.2 with the patch between them: the launcher started with -tiny
	 * downloads the patch, brings every package to 0.2 and starts the game program.
	 */
	@Test
	public void patchesThePackageFromTheUpdateServerThenStartsTheGame() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File run = tmp.newFolder("run");
		File bin = new File(run, "bin");
		File next = tmp.newFolder("next");
		File server = tmp.newFolder("server");
		new File(run, "conf").mkdir();
		new File(run, "resource").mkdir();
		bin.mkdir();
		Files.copy(new File("conf/game.conf").toPath(), new File(run, "conf/game.conf").toPath());

		Process p = java(run, tmp.newFile("pack.txt"), "ga2.setting.GameSetting", "bin/gs.kxr");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(text(new File(tmp.getRoot(), "pack.txt")), 0, p.exitValue());
		for(String name : PACKAGES) {
			File f = new File(bin, name);
			if(!f.exists())
				KxrFile.openClean(f.getPath(), PackageUpdater.getPW(name)).close();
			stamp(f, PackageUpdater.getVersionNumber("0.1"));
		}
		put(new File(bin, "5.kxr"), "lang/ja", "a.txt", "old".getBytes("UTF-8"));

		// the next version, and the patch the update server hands out
		File patch = new File(server, "pkg/patch/0.1-0.2.kxr");
		patch.getParentFile().mkdirs();
		KxrFile pk = KxrFile.openClean(patch.getPath(), "pppp");
		for(String name : PACKAGES) {
			File f = new File(next, name);
			Files.copy(new File(bin, name).toPath(), f.toPath());
			stamp(f, PackageUpdater.getVersionNumber("0.2"));
			if(name.equals("5.kxr")) {
				put(f, "lang/ja", "a.txt", "new".getBytes("UTF-8"));
				put(f, "lang/ja", "b.txt", "added".getBytes("UTF-8"));
			}
			KxrFile o = KxrFile.open(new File(bin, name).getPath(), PackageUpdater.getPW(name), "r");
			KxrFile n = KxrFile.open(f.getPath(), PackageUpdater.getPW(name), "r");
			pk.create(pk.getRoot(), name, RaldelinUtil.compress(KxrDiff.makeDiff(o, n)), 0);
			o.close();
			n.close();
		}
		KxrDiff dists = new KxrDiff();
		dists.root = new KxrDiff.Entry();
		dists.root.createDiff("//notice.txt", 2, "dist".getBytes("UTF-8"));
		pk.create(pk.getRoot(), "dists", RaldelinUtil.compress(dists), 0);
		pk.close();
		Files.write(new File(server, "pkg/version.txt").toPath(), "0.1\n0.2\n".getBytes("UTF-8"));

		final File root = server;
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				asked.add(path);
				File f = new File(root, path);
				if(f.isFile()) {
					byte[] b = Files.readAllBytes(f.toPath());
					ex.sendResponseHeaders(200, b.length);
					OutputStream out = ex.getResponseBody();
					out.write(b);
					out.close();
				} else {
					ex.sendResponseHeaders(404, -1);
				}
				ex.close();
			}
		});
		http.start();

		File game = new File(run, "game.sh");
		File gameargs = new File(run, "game-args.txt");
		FileOutputStream w = new FileOutputStream(game);
		w.write(("#!/bin/sh\necho \"$@\" > '"+gameargs.getPath()+"'\n").getBytes("UTF-8"));
		w.close();
		game.setExecutable(true);

		File out = tmp.newFile("launcher.txt");
		String pkgurl = "http://127.0.0.1:"+http.getAddress().getPort()+"/pkg/version.txt";
		try {
			p = java(run, out, "ga2.client.GA2Launcher", "-tiny", "-pkgurl", pkgurl, "-prg", game.getPath());
			assertTrue(text(out), p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(text(out), 0, p.exitValue());
		} finally {
			p.destroyForcibly();
			http.stop(0);
		}

		assertEquals(asked.toString(), "/pkg/version.txt", asked.get(0));
		assertTrue(asked.toString(), asked.contains("/pkg/patch/0.1-0.2.kxr"));
		for(String name : PACKAGES)
			assertEquals(name, PackageUpdater.getVersionNumber("0.2"), version(new File(bin, name)));
		assertArrayEquals("new".getBytes("UTF-8"), entry(new File(bin, "5.kxr"), "lang/ja/a.txt"));
		assertArrayEquals("added".getBytes("UTF-8"), entry(new File(bin, "5.kxr"), "lang/ja/b.txt"));
		assertEquals("dist", text(new File(bin, "notice.txt")));
		assertFalse(new File(bin, "kxrtemp").exists());

		for(int i = 0; i < 50 && !gameargs.exists(); i++)
			Thread.sleep(100);
		assertEquals("-launch -clientlog -tiny -pkgurl "+pkgurl+" -prg "+game.getPath(), text(gameargs).trim());
	}

	@Test
	public void startsWithoutArguments() {
		GA2Launcher.arguments(new String[0]);
	}

	/**
	 * The publisher build's launcher is chosen after the arguments are read, and takes the update
	 * server and the game program from them.
	 */
	@Test
	public void publisherLauncherUsesTheGivenServerAndProgram() {
		String pkgurl = GA2Launcher.pkgurl, prg = GA2Launcher.prg;
		try {
			GA2Launcher.arguments(new String[]{"-pkgurl", "http://127.0.0.1:1/version.txt", "-prg", "game"});
			assertEquals("http://127.0.0.1:1/version.txt", GA2LauncherSDOA.pkgurl);
			assertEquals("game", GA2LauncherSDOA.prg);
		} finally {
			GA2Launcher.pkgurl = pkgurl;
			GA2Launcher.prg = prg;
		}
	}
}
