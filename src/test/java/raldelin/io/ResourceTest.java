package raldelin.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A resource tree read from a folder, the way ResourceManager.addPath("resource") opens it.
 */
public class ResourceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before
	public void makeTree() throws Exception {
		dir = tmp.newFolder("resource");
		new File(dir, "snd/se").mkdirs();
		new File(dir, "data").mkdir();
		ExternalizerOutputStream eos = new ExternalizerOutputStream(new FileOutputStream(new File(dir, "snd/a.snd")));
		eos.writeObject("sound A");
		eos.close();
		FileOutputStream fos = new FileOutputStream(new File(dir, "snd/se/b.ogg"));
		fos.write(new byte[]{1, 2, 3});
		fos.close();
	}

	private static String[] names(Resource[] l) {
		String[] n = new String[l.length];
		for(int i = 0; i < l.length; i++) n[i] = l[i].getName();
		Arrays.sort(n);
		return n;
	}

	@Test
	public void readListCreateAndDelete() throws Exception {
		Resource root = Resource.open(dir.getPath());
		assertArrayEquals(new String[]{"data", "snd"}, names(root.getList()));
		assertArrayEquals(new String[]{"a.snd", "se"}, names(root.getResource("snd").getList()));

		assertEquals("sound A", root.getResource("/snd/a.snd").getContent());
		Resource b = root.getResource("/snd/se/b.ogg");
		assertArrayEquals(new byte[]{1, 2, 3}, (byte[])b.getContent());
		assertEquals("/snd/se/b.ogg", b.getPath());

		Resource data = root.getResource("data");
		assertNotNull(data.create("c.dat", "made here"));
		assertNotNull(data.create("sub", null));
		assertTrue(new File(dir, "data/sub").isDirectory());
		data.sync(1);
		assertArrayEquals(new String[]{"c.dat", "sub"}, names(data.getList()));
		assertEquals("made here", root.getResource("/data/c.dat").getContent());

		root.getResource("/data/c.dat").delete();
		data.sync(1);
		assertFalse(new File(dir, "data/c.dat").exists());
		assertNull(root.getResource("/data/c.dat"));
		assertArrayEquals(new String[]{"sub"}, names(data.getList()));
	}

	@Test
	public void pathRules() throws Exception {
		Resource root = Resource.open(dir.getPath());
		Resource b = root.getResource("snd/se/b.ogg");
		assertSame(root, b.getRoot());
		assertEquals("", root.getPath());
		// from a file, a relative path starts in the file's directory
		assertSame(b, b.getResource("b.ogg"));
		assertSame(root.getResource("/snd/a.snd"), b.getResource("../a.snd"));
		assertSame(root.getResource("data"), b.getResource("/data/"));
		assertSame(root.getResource("snd"), root.getResource("./snd/se/.."));
		assertNull(b.getResource("missing.ogg"));
		assertNull(root.getResource("snd/a.snd/x"));
		assertNull(b.getList());
		assertNull(Resource.open(new File(dir, "missing").getPath()));
	}

	static class Bound implements ResourceContent, Serializable {
		transient Resource ref;
		transient int events;
		public void contentUpdate(int event, Resource r) {
			if(event == 1) {
				ref = r;
				events++;
			}
		}
	}

	@Test
	public void contentBindingFlushAndReset() throws Exception {
		Resource root = Resource.open(dir.getPath());
		root.getResource("data").create("bound.dat", new Bound());
		root.getResource("data").sync(1);
		Resource r = root.getResource("/data/bound.dat");
		Bound o = (Bound)r.getContent();
		assertSame(r, o.ref);
		assertSame(o, r.getContent());
		assertEquals(1, o.events);

		Bound set = new Bound();
		r.setContent(set);
		assertSame(r, set.ref);

		// flush drops loaded content but keeps what was built from it
		r.setUserData(11001, "texture");
		root.getResource("data").flush(1);
		assertNotSame(set, r.getContent());
		assertEquals("texture", r.getUserData(11001));
		// reset releases both
		root.reset(2);
		assertNull(r.getUserData(11001));
		assertNotSame(o, r.getContent());
	}

	@Test
	public void classDirectoryAndJarSources() throws Exception {
		Resource c = Resource.fromClass(Resource.class, "raldelin/io/Resource.class");
		byte[] b = (byte[])c.getContent();
		assertEquals(0xca, b[0] & 0xff);
		assertEquals(0xfe, b[1] & 0xff);
		assertNull(Resource.fromClass(Resource.class, "raldelin/io/Missing.class"));

		File jar = tmp.newFile("t.jar");
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
		jos.putNextEntry(new JarEntry("a/"));
		jos.putNextEntry(new JarEntry("a/b.txt"));
		jos.write('x');
		jos.close();
		JarSource js = new JarSource(jar);
		Resource a = js.getRoot().getResource("a");
		assertArrayEquals(new String[]{"b.txt"}, names(a.getList()));
		assertEquals("/a/b.txt", a.getResource("b.txt").getPath());
		js.jar.close();
	}
}
