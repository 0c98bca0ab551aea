package raldelin.data;

import static org.junit.Assert.assertEquals;

import ga2.data.AmpedExternalizer;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.io.Externalizer;
import raldelin.io.Resource;

/**
 * A script model saved into a resource folder and read back from it, as the script model
 * editor saves and the game loads it.
 */
public class ScriptModelDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A long script whose compressed source is over 65535 bytes comes back whole, and so do the
	 * fields written after it.
	 */
	@Test
	public void savesAndReadsBackALongScript() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		StringBuilder sb = new StringBuilder();
		Random rnd = new Random(1);
		while(sb.length() < 200000) sb.append("// ").append(Long.toString(rnd.nextLong(), 36)).append('\n');
		ScriptModelData d = new ScriptModelData();
		d.setScriptSource(sb.toString());
		d.params.put("krmodel", "model.kmd");
		Resource.open(tmp.getRoot().getPath()).create("long.scm", d);

		ScriptModelData read = (ScriptModelData)Resource.open(tmp.getRoot().getPath()).getResource("long.scm").getContent();
		assertEquals(sb.toString(), read.getScriptSource());
		assertEquals("model.kmd", read.params.get("krmodel"));
	}
}
