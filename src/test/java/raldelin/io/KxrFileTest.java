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

	static void write(File f, byte[] data) throws Exception {
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(data);
		fos.close();
	}
}
