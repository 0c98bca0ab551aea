package ga2.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import raldelin.io.KxrFile;
import raldelin.util.RaldelinUtil;

/**
 * The launchers' update step against an update server on 127.0.0.1, in a run folder of its own.
 */
public class GA2LauncherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] PACKAGES = {"gs.kxr", "fs.kxr", "1.kxr", "2.kxr", "3.kxr", "4.kxr", "5.kxr"};
	static final String[] PACKAGE_DIRS = {"accs", "chara", "stage", "kwtamped2", "lang"};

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

	void run(File dir, String... args) throws Exception {
		File out = tmp.newFile();
		Process p = java(dir, out, args);
		assertTrue(text(out), p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(text(out), 0, p.exitValue());
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** Packs resource/ of dir into bin/N.kxr, one folder a package, as the README's packing does. */
	void pack(File dir, int n) throws Exception {
		run(new File(dir, "resource"), "raldelin.io.KxrFile", "../bin/"+n+".kxr", "aoao", PACKAGE_DIRS[n-1]);
	}

	/**
	 * Release 0.1 packed and stamped in a run folder, release 0.2 (lang/ja/a.txt changed, b.txt
	 * added) made from a copy of it, and the patch between them made from the packages' diffs, all
	 * with the README's commands; the launcher started with -tiny asks the update server, brings
	 * every package to 0.2 and starts the game program.
	 */
	@Test
	public void patchesThePackageFromTheUpdateServerThenStartsTheGame() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File run = tmp.newFolder("run");
		File next = tmp.newFolder("next");
		File diff = tmp.newFolder("diff");
		File server = tmp.newFolder("server");
		new File(run, "conf").mkdir();
		new File(run, "bin").mkdir();
		Files.copy(new File("conf/game.conf").toPath(), new File(run, "conf/game.conf").toPath());
		Files.copy(new File("conf/fluid.conf").toPath(), new File(run, "conf/fluid.conf").toPath());
		for(String d : PACKAGE_DIRS)
			write(new File(run, "resource/"+d+"/a.txt"), "old");
		run(run, "ga2.setting.GameSetting", "bin/gs.kxr");
		run(run, "ga2.setting.FluidSetting", "bin/fs.kxr");
		for(int n = 1; n <= 5; n++)
			pack(run, n);
		run(run, "ga2.setting.GameSetting", "bin/gs.kxr", "0.1");

		for(String d : new String[]{"conf", "bin", "resource"})
			new File(next, d).mkdir();
		for(String name : PACKAGES)
			Files.copy(new File(run, "bin/"+name).toPath(), new File(next, "bin/"+name).toPath());
		Files.copy(new File(run, "conf/game.conf").toPath(), new File(next, "conf/game.conf").toPath());
		write(new File(next, "resource/lang/ja/a.txt"), "new");
		write(new File(next, "resource/lang/ja/b.txt"), "added");
		pack(next, 5);
		run(next, "ga2.setting.GameSetting", "bin/gs.kxr", "0.2");

		File patch = new File(server, "pkg/patch/0.1-0.2.kxr");
		patch.getParentFile().mkdirs();
		String[] pack = {"raldelin.io.KxrFile", patch.getPath(), "pppp"};
		for(String name : PACKAGES) {
			String pw = PackageUpdater.getPW(name);
			run(diff, "raldelin.io.KxrDiff", new File(run, "bin/"+name).getPath(), pw, new File(next, "bin/"+name).getPath(), pw, name);
			pack = Arrays.copyOf(pack, pack.length+1);
			pack[pack.length-1] = name;
		}
		run(diff, pack);
		Files.write(new File(server, "pkg/version.txt").toPath(), "0.1\n0.2\n".getBytes("UTF-8"));
		assertEquals(PackageUpdater.getVersionNumber("0.1"), version(new File(run, "bin/5.kxr")));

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
		Process p = null;
		try {
			p = java(run, out, "ga2.client.GA2Launcher", "-tiny", "-pkgurl", pkgurl, "-prg", game.getPath());
			assertTrue(text(out), p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(text(out), 0, p.exitValue());
		} finally {
			if(p != null) p.destroyForcibly();
			http.stop(0);
		}

		assertEquals(asked.toString(), "/pkg/version.txt", asked.get(0));
		assertTrue(asked.toString(), asked.contains("/pkg/patch/0.1-0.2.kxr"));
		for(String name : PACKAGES)
			assertEquals(name, PackageUpdater.getVersionNumber("0.2"), version(new File(run, "bin/"+name)));
		assertArrayEquals("new".getBytes("UTF-8"), entry(new File(run, "bin/5.kxr"), "lang/ja/a.txt"));
		assertArrayEquals("added".getBytes("UTF-8"), entry(new File(run, "bin/5.kxr"), "lang/ja/b.txt"));
		assertArrayEquals("old".getBytes("UTF-8"), entry(new File(run, "bin/1.kxr"), "accs/a.txt"));
		assertFalse(new File(run, "bin/kxrtemp").exists());

		for(int i = 0; i < 50 && !gameargs.exists(); i++)
			Thread.sleep(100);
		assertEquals("-launch -clientlog -tiny -pkgurl "+pkgurl+" -prg "+game.getPath(), text(gameargs).trim());
	}

	/**
	 * The old launcher on a release without a version (the shipped conf) enables its buttons at
	 * once; a click where Safe start sits, between Start and Exit, starts the safe start, which
	 * first looks for the bundled runtime: missing here, it reports the file and the launcher stays.
	 */
	@Test
	public void oldLauncherShowsItsSafeStartButton() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File run = tmp.newFolder("run");
		for(String d : new String[]{"conf", "bin", "resource"})
			new File(run, d).mkdir();
		Files.copy(new File("conf/game.conf").toPath(), new File(run, "conf/game.conf").toPath());
		Files.copy(new File("conf/fluid.conf").toPath(), new File(run, "conf/fluid.conf").toPath());
		run(run, "ga2.setting.GameSetting", "bin/gs.kxr");

		File out = tmp.newFile("launcher.txt");
		Process p = java(run, out, "ga2.client.GA2LauncherOld", "-url", "http://127.0.0.1:1/version.txt");
		try {
			// the 580x510 window centred on the screen, no window manager around it: Safe start's middle
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			int x = d.width/2-290+388+42, y = d.height/2-255+510-82+18+14;
			Robot r = new Robot();
			long end = System.currentTimeMillis()+60000;
			while(!text(out).contains("jre/bin/client/jvm.dll")) {
				assertTrue(text(out), p.isAlive() && System.currentTimeMillis() < end);
				r.mouseMove(x, y);
				r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				r.delay(500);
			}
		} finally {
			p.destroyForcibly();
		}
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
