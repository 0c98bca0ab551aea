package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ga2.client.LobbyClient;
import ga2.data.StyleData;
import ga2.stage.ui.PracticeStagePanel;

import org.junit.Test;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.KWTManager;

/**
 * The status editor's screen as tool.KWTApp builds it: its layout and the connection dialog.
 */
public class GA2StatusEditorTest {
	static GA2StatusEditor open(final KWTManager kwt) {
		GA2StatusEditor editor = new GA2StatusEditor(){{
			kwtmanager = kwt;
		}};
		editor.init();
		editor.createRoot().setRect(0, 0, 1000, 600);
		return editor;
	}

	@Test
	public void opensItsLayoutWithTheConnectionDialog() {
		ToolTestBase.startKWT();
		GA2StatusEditor editor = open(new KWTManager());
		assertNotNull(editor.rootPanel.statusPanel.btnSetStatus);
		assertNotNull(editor.rootPanel.techPanel.list);
		assertNotNull(editor.rootPanel.timePanel.btnStop);
		editor.rootPanel.updateFrame();
		assertEquals("localhost", editor.rootPanel.connectionDlg.tfIP.getText());
		assertNotNull(editor.rootPanel.connectionDlg.btnHost);
	}

	/**
	 * The dialog's host button plays practice stage 0 on a local stage server; the status and
	 * technique set buttons change the style once the server has answered, press after press,
	 * while the window's frames go on: the set handler runs on the event thread, the frame update
	 * on the window's.
	 */
	@Test(timeout = 120000)
	public void hostsAPracticeSessionThatTakesTwentySetPresses() throws Exception {
		ToolTestBase.assumeStagePortFree();
		ToolTestBase.startKWT();
		// the window's frames follow each other as the running tool's loop has them
		LobbyClient window = new LobbyClient(){
			public void step() {
				for(int i = 0; i < 20; i++) process();
			}
		};
		final GA2StatusEditor editor = open(window.getKWTManager());
		window.getKWTManager().setRootContainer(editor.rootPanel);
		window.step();
		window.clickAtRest(editor.rootPanel.connectionDlg.btnHost);
		window.loop(new LobbyClient.Until(){ public boolean done(){ return editor.con != null && editor.con.getStagePanel() instanceof PracticeStagePanel; } });

		GA2StatusEditor.StatusPanel status = editor.rootPanel.statusPanel;
		final StyleData style = editor.gameSetting.getStyle(status.styleIndex);
		for(int i = 1; i <= 10; i++) {
			final int str = i;
			status.tfStr.setText(Integer.toString(str));
			window.clickAtRest(status.btnSetStatus);
			window.loop(new LobbyClient.Until(){ public boolean done(){ return style.STR == str; } });
		}

		final GA2StatusEditor.TechPanel tech = editor.rootPanel.techPanel;
		Rect2D row = tech.list.getListPanel().getItemRect(0);
		Vector2D at = tech.list.getListPanel().getGlobalPosition(row.x+row.w/2, row.y+row.h/2);
		window.click((int)at.x, (int)at.y);
		window.loop(new LobbyClient.Until(){ public boolean done(){ return tech.selectTech != null; } });
		assertEquals(Integer.toString(style.tec[0].damage), tech.tfDamage.getText());
		for(int i = 1; i <= 10; i++) {
			final int damage = 60+i;
			tech.tfDamage.setText(Integer.toString(damage));
			window.clickAtRest(tech.btnSetTech);
			window.loop(new LobbyClient.Until(){ public boolean done(){ return style.tec[0].damage == damage; } });
		}
		editor.disconnectClients();
	}
}
