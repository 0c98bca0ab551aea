package ga2.laf.amped2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;

/**
 * The file dialog, as the skin editor's import opens it, lists a folder on disk and gives back
 * the file picked by name and its open button.
 */
public class AmpedFileDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static LobbyClient client;

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		client = new LobbyClient();
	}

	@Test
	public void aFileOnDiskIsPicked() throws Exception {
		new FileOutputStream(new File(tmp.getRoot(), "skin.agi")).close();
		final AmpedFileDialog d = new AmpedFileDialog("IMPORT SKIN FILE", Resource.open(tmp.getRoot().getPath()), AmpedFileDialog.TYPE_OPEN, 24);
		final Thread t = new Thread(){ public void run(){ d.show(client.getKWTManager()); } };
		t.start();
		client.loop(new LobbyClient.Until(){ public boolean done(){ return d.getParent() != null; } });
		((TextInput)Container.findNamedComponent("filename", d)).setText("skin.agi");
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(Container.findNamedComponent("load", d));
		Container.findNamedComponent("load", d).postEvent(e);
		client.loop(new LobbyClient.Until(){ public boolean done(){ return !t.isAlive(); } });
		assertEquals("skin.agi", d.getSelectedFile());
		assertTrue(d.getSelectedDir().getResource("skin.agi") != null);
	}
}
