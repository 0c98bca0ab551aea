package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ga2.client.GetAmped2;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.KWTManager;

/**
 * The status editor's screen as tool.KWTApp builds it: its layout and the connection dialog.
 */
public class GA2StatusEditorTest {
	@Test
	public void opensItsLayoutWithTheConnectionDialog() {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		GA2StatusEditor editor = new GA2StatusEditor(){{
			kwtmanager = new KWTManager();
		}};
		editor.init();
		editor.createRoot().setRect(0, 0, 1000, 600);
		assertNotNull(editor.rootPanel.statusPanel.btnSetStatus);
		assertNotNull(editor.rootPanel.techPanel.list);
		assertNotNull(editor.rootPanel.timePanel.btnStop);
		editor.rootPanel.updateFrame();
		assertEquals("localhost", editor.rootPanel.connectionDlg.tfIP.getText());
		assertNotNull(editor.rootPanel.connectionDlg.btnHost);
	}
}
