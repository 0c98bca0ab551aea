package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * tool.KWTApp started as its users start it, in a run directory of its own.
 */
public class KWTAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Process start(String... args) throws Exception {
		String[] cmd = new String[5+args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-Djava.library.path="+new File("target/native").getAbsolutePath();
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		cmd[4] = "tool.KWTApp";
		System.arraycopy(args, 0, cmd, 5, args.length);
		return new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
			.redirectOutput(tmp.newFile("out.txt")).start();
	}

	String output() throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath()), "UTF-8");
	}

	/**
	 * The game settings of the repository, with the two fonts the tools' labels and fields use.
	 */
	@Test
	public void startsTheNamedToolAndRunsItsLoop() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		new File(tmp.getRoot(), "conf").mkdir();
		new File(tmp.getRoot(), "resource").mkdir();
		new File(tmp.getRoot(), "bin").mkdir();
		Files.copy(new File("conf/fluid.conf").toPath(), new File(tmp.getRoot(), "conf/fluid.conf").toPath());
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "conf/game.conf"));
		w.write(new Scanner(new File("conf/game.conf"), "UTF-8").useDelimiter("\\A").next());
		w.write("\nkwtinfo.font(\"gothic\").set(\"Sans\", 12, 0, 0, 6406);\n");
		w.write("kwtinfo.font(\"C21wide\").set(\"Sans\", 12, 0, 0, 6406);\n");
		w.close();

		Process p = start("tool.effect.EffectEditor");
		try {
			p.waitFor(4, TimeUnit.SECONDS);
			assertTrue("still running:\n"+output(), p.isAlive());
			assertTrue(output(), !output().contains("Exception"));
		} finally {
			p.destroyForcibly().waitFor();
		}
	}

	@Test
	public void refusesAClassThatIsNoTool() throws Exception {
		Process p = start("java.lang.String");
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(output(), output().contains("java.lang.String is not a KWTApp tool"));
	}
}
