package raldelin.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An archive made the way `KxrFile out.kxr password dir` makes it, then read the way the
 * programs read bin/N.kxr (KxrResource over the archive's root).
 */
public class KxrFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createdArchiveServesItsFilesAsResources() throws Exception {
		File dir = tmp.newFolder("data");
		byte[] a = "hello".getBytes("UTF-8");
		byte[] b = new byte[300];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)i;
		write(new File(dir, "a.txt"), a);
		write(new File(dir, "b.bin"), b);

		File kxr = new File(tmp.getRoot(), "t.kxr");
		RandomAccessFile raf = new RandomAccessFile(kxr, "rw");
		// Files named on the command line are stored under their own names at the top.
		KxrFile.createKxr(new File[] { new File(dir, "a.txt"), new File(dir, "b.bin") }, "pw", 0, raf);
		raf.close();

		KxrFile file = KxrFile.open(kxr.getPath(), "pw", "r");
		try {
			Resource root = new KxrResource(file.getRoot());
			assertEquals(2, root.getList().length);
			assertArrayEquals(a, (byte[])root.getResource("/a.txt").getContent());
			assertArrayEquals(b, (byte[])root.getResource("/b.bin").getContent());
		} finally {
			file.close();
		}
	}

	@Test
	public void patchAddsANewFileAtTheTop() throws Exception {
		File dir = tmp.newFolder("v");
		byte[] b = "added".getBytes("UTF-8");
		write(new File(dir, "a.txt"), "old".getBytes("UTF-8"));
		write(new File(dir, "b.txt"), b);
		File old = pack("old.kxr", new File(dir, "a.txt"));
		File next = pack("next.kxr", new File(dir, "a.txt"), new File(dir, "b.txt"));

		// as the launcher applies a package's diff: old archive in, a clean one out
		KxrFile in = KxrFile.open(old.getPath(), "pw", "r"), nk = KxrFile.open(next.getPath(), "pw", "r");
		File patched = new File(tmp.getRoot(), "patched.kxr");
		KxrFile out = KxrFile.openClean(patched.getPath(), "pw");
		KxrDiff.updateKxr(in, KxrDiff.makeDiff(in, nk), out);
		out.close();
		in.close();
		nk.close();

		KxrFile file = KxrFile.open(patched.getPath(), "pw", "r");
		try {
			assertArrayEquals(b, (byte[])new KxrResource(file.getRoot()).getResource("/b.txt").getContent());
		} finally {
			file.close();
		}
	}

	File pack(String name, File... files) throws Exception {
		File kxr = new File(tmp.getRoot(), name);
		RandomAccessFile raf = new RandomAccessFile(kxr, "rw");
		KxrFile.createKxr(files, "pw", 0, raf);
		raf.close();
		return kxr;
	}

	static void write(File f, byte[] data) throws Exception {
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(data);
		fos.close();
	}
}
