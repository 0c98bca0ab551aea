package raldelin.io;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void longNameIsFoundAfterReopening() throws Exception {
		String fn = new File(tmp.getRoot(), "t.mailcache").getPath();
		CacheFile f = CacheFile.open(fn);
		f.create("1000000001", new byte[] { 1, 2, 3 }, 7, true);
		f.create("seq", new byte[] { 4 }, 0);
		f.close();

		f = CacheFile.open(fn);
		try {
			assertArrayEquals(new byte[] { 1, 2, 3 }, f.getEntry("1000000001").getData());
			assertEquals(7, f.getEntry("1000000001").getUserData());
			assertArrayEquals(new byte[] { 4 }, f.getEntry("seq").getData());
		} finally {
			f.close();
		}
	}
}
