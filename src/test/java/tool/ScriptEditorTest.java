package tool;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.geom.Rect2D;

/**
 * The Swing script editor's File menu on a script it already has a file for.
 */
public class ScriptEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void saveWritesTheOpenFile() throws Exception {
		File f = tmp.newFile("a.ssc");
		ScriptEditor ed = new ScriptEditor(new Rect2D(0, 0, 400, 300));
		try {
			ed.currentdoc = f;
			ed.text.setText("extends raldelin.scp.KWTScript;\n\nvoid a(){\n}\n");
			ed.actionPerformed(new ActionEvent(ed, ActionEvent.ACTION_PERFORMED, "Save"));
			assertEquals("extends raldelin.scp.KWTScript;\n\nvoid a(){\n}\n",
				new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		} finally {
			ed.dispose();
		}
	}
}
