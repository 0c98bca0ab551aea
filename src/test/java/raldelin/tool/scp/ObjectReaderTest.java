package raldelin.tool.scp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.geom.Vector3D;
import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.scp.KScript;

public class ObjectReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public interface Flags {
		int SMALL = 1;
		int LARGE = 4;
	}

	public static class Item implements Cloneable {
		public String label;
		public int level;

		public Item() {
		}

		public Item(String label, int level) {
			this.label = label;
			this.level = level;
		}

		public Item shift(int d) {
			level += d;
			return this;
		}

		public Item clone() {
			try {
				return (Item)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class Conf {
		public String name;
		public int count;
		public float rate;
		public int flags;
		public int[] ids;
		public float[] weights;
		public Item item;
		public Item[] items;
		public Item inner = new Item();
		public Vector3D pos;
		public KClass script;

		public void add(int n) {
			count += n;
		}
	}

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
		return f;
	}

	private Conf read(File f) throws Exception {
		ObjectReader r = new ObjectReader();
		r.readFile(null, f);
		return (Conf)r.getReadObject();
	}

	@Test
	public void readsConfWithEmbeddedObjectsCallsAndIncludedFile() throws Exception {
		write("part.conf", "[raldelin.tool.scp.ObjectReaderTest$Conf]\n"
			+ "weights = #(0.5, 2);\n");
		File main = write("main.conf", "[raldelin.tool.scp.ObjectReaderTest$Conf]\n"
			+ "import raldelin.geom.*;\n"
			+ "constants raldelin.tool.scp.ObjectReaderTest$Flags;\n"
			+ "/* settings */\n"
			+ "name = \"alpha\"; // the name\n"
			+ "count = 2 + 3 * 4 - (1 << 2);\n"
			+ "rate = -1.5f;\n"
			+ "flags = SMALL | LARGE;\n"
			+ "ids = #(1, 2, 0x10);\n"
			+ "ids[4] = 7;\n"
			+ "item = #ObjectReaderTest$Item(\"sword\", 3){\n"
			+ "\tlevel = 4;\n"
			+ "};\n"
			+ "items[1] = #copyof(item){ label = \"shield\"; };\n"
			+ "inner.level = 9;\n"
			+ "inner.shift(2).shift(3);\n"
			+ "pos = #Vector3D(1, 2.5f, 0);\n"
			+ "add(5);\n"
			+ "read(\"part.conf\");\n");

		Conf c = read(main);

		assertEquals("alpha", c.name);
		assertEquals(15, c.count);
		assertEquals(-1.5f, c.rate, 0f);
		assertEquals(5, c.flags);
		assertArrayEquals(new int[] {1, 2, 16, 0, 7}, c.ids);
		assertEquals("sword", c.item.label);
		assertEquals(4, c.item.level);
		assertEquals(2, c.items.length);
		assertNull(c.items[0]);
		assertNotSame(c.item, c.items[1]);
		assertEquals("shield", c.items[1].label);
		assertEquals(4, c.items[1].level);
		assertEquals(14, c.inner.level);
		assertEquals(2.5f, c.pos.y, 0f);
		assertArrayEquals(new float[] {0.5f, 2f}, c.weights, 0f);
	}

	@Test
	public void compileBlockGivesRunnableClass() throws Exception {
		Conf c = read(write("talk.conf", "[raldelin.tool.scp.ObjectReaderTest$Conf]\n"
			+ "script = compile Talk {\n"
			+ "\tint answer;\n"
			+ "\tint twice(int n){ return n * 2; }\n"
			+ "\tvoid run(){ answer = twice(21); }\n"
			+ "};\n"));

		KScript ks = c.script.newInstance();
		KFrame f = KFrame.start(ks, "run");
		for (int i = 0; i < 10 && f != null && f != KFrame.STOPPED; i++) {
			f = KFrame.exec(f);
		}
		assertEquals(42, ks.getField("answer").i);
	}

	@Test
	public void syntaxErrorsAreReportedWithTheirLine() throws Exception {
		String[][] cases = {
			{"count = 1;\nname = \"a\"\ncount = 2;\n", "line 4, column 1"},
			{"count = (1 + 2;\n", "line 2, column 15"},
			{"count = 1;\n\nname = \"open;\n", "line 4, column 8"},
			{"count = 1 @ 2;\n", "line 2, column 11"},
		};
		for (int i = 0; i < cases.length; i++) {
			File f = write("bad" + i + ".conf", "[raldelin.tool.scp.ObjectReaderTest$Conf]\n" + cases[i][0]);
			try {
				read(f);
				fail("no error for case " + i);
			} catch (ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(cases[i][1]));
			}
		}
	}
}
