package tool.agiview;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.PixelFormat;
import raldelin.io.ExternalizerOutputStream;

/**
 * The viewer's list reading a directory of .agi files, as AGIListPanel.reload does.
 */
public class AGIListCellRendererTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	void writeAgi(File f, int w, int h) throws Exception {
		ExternalizerOutputStream out = new ExternalizerOutputStream(new FileOutputStream(f));
		out.writeObject(new ArrayGLImage(w, h, PixelFormat.GL_RGBA, PixelFormat.GL_UNSIGNED_BYTE));
		out.close();
	}

	@Test
	public void listsTheReadableFilesOfTheDirectory() throws Exception {
		File dir = tmp.newFolder("agi");
		writeAgi(new File(dir, "b.agi"), 8, 4);
		writeAgi(new File(dir, "a.agi"), 16, 2);
		new File(dir, "empty.agi").createNewFile();

		AGIListCellRenderer r = new AGIListCellRenderer();
		r.readAGIFile(dir.getPath());
		r.AGIsort(AGIListCellRenderer.SORT_NAME);

		assertEquals(2, r.getAgiFileCount());
		assertEquals("a.agi", r.getAGIFiled(0).getName());
		assertEquals("RGBA", r.getAGIFiled(0).getType());
		assertEquals("b.agi", r.getAGIFiled(1).getName());
		assertEquals(new File(dir, "a.agi").length() + new File(dir, "b.agi").length(), r.getAgiTotalSize());
	}
}
