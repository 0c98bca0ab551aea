package raldelin.kwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KWTStruct files written and read in the gzip form.
 */
public class KWTStructTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aTruncatedGZIPFileReadsAsNothing() throws Exception {
		KWTStruct s = new KWTStruct();
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < 2000; i++) b.append(i).append(',');
		s.frameName = b.toString();
		File f = new File(dir.getRoot(), "a.kwt.jgz");
		KWTStruct.writeGZIPKWTStruct(f.getPath(), s);
		assertEquals(s.frameName, KWTStruct.readGZIPKWTStruct(f.getPath()).frameName);

		RandomAccessFile r = new RandomAccessFile(f, "rw");
		r.setLength(r.length() / 2);
		r.close();

		assertNull(KWTStruct.readGZIPKWTStruct(f.getPath()));
	}
}
