package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.data.StyleData;
import ga2.stage.ui.PracticeStagePanel;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Component;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

/**
 * The status editor's screen as tool.KWTApp builds it: its layout and the connection dialog.
 */
public class GA2StatusEditorTest {
	static GA2StatusEditor open() {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		GA2StatusEditor editor = new GA2StatusEditor(){{
			kwtmanager = new KWTManager();
		}};
		editor.init();
		editor.createRoot().setRect(0, 0, 1000, 600);
		return editor;
	}

	static ActionEvent action(Component src) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(src);
		return e;
	}

	@Test
	public void opensItsLayoutWithTheConnectionDialog() {
		GA2StatusEditor editor = open();
		assertNotNull(editor.rootPanel.statusPanel.btnSetStatus);
		assertNotNull(editor.rootPanel.techPanel.list);
		assertNotNull(editor.rootPanel.timePanel.btnStop);
		editor.rootPanel.updateFrame();
		assertEquals("localhost", editor.rootPanel.connectionDlg.tfIP.getText());
		assertNotNull(editor.rootPanel.connectionDlg.btnHost);
	}

	/**
	 * The dialog's host button plays practice stage 0 on a local stage server; the status and
	 * technique set buttons change the style once the server has answered.
	 */
	@Test
	public void hostsAPracticeSessionWhoseEditsChangeTheStyle() throws Exception {
		ToolTestBase.assumeStagePortFree();
		GA2StatusEditor editor = open();
		editor.rootPanel.updateFrame();
		GA2StatusEditor.ConnectionDlg dlg = editor.rootPanel.connectionDlg;
		dlg.actionPerformed(action(dlg.btnHost));
		assertTrue(editor.con.getStagePanel() instanceof PracticeStagePanel);

		GA2StatusEditor.StatusPanel status = editor.rootPanel.statusPanel;
		StyleData style = editor.gameSetting.getStyle(status.styleIndex);
		status.tfStr.setText("7");
		status.actionPerformed(action(status.btnSetStatus));
		for(int i = 0; i < 100 && style.STR != 7; i++) {
			editor.rootPanel.updateFrame();
			Thread.sleep(50);
		}
		assertEquals(7, style.STR);

		GA2StatusEditor.TechPanel tech = editor.rootPanel.techPanel;
		tech.list.setSelectedIndex(0);
		tech.itemStateChanged(new ItemEvent(tech.list.getListPanel(), ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.SELECTED));
		assertEquals(Integer.toString(style.tec[0].damage), tech.tfDamage.getText());
		tech.tfDamage.setText("80");
		tech.actionPerformed(action(tech.btnSetTech));
		for(int i = 0; i < 100 && style.tec[0].damage != 80; i++) {
			editor.rootPanel.updateFrame();
			Thread.sleep(50);
		}
		assertEquals(80, style.tec[0].damage);
		editor.disconnectClients();
	}
}
