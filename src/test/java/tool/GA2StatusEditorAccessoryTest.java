package tool;

import ga2.client.LobbyClient;
import ga2.data.TechData;
import ga2.stage.ui.PracticeStagePanel;

import org.junit.Test;

/**
 * The status editor's technique set on an accessory's technique, in a JVM of its own: the stage
 * port stays taken after GA2StatusEditorTest's session.
 */
public class GA2StatusEditorAccessoryTest {
	/**
	 * The set button's call for an accessory technique: accessory 7's punch, on a hosted practice
	 * session, takes the new damage once the server has answered.
	 */
	@Test(timeout = 120000)
	public void setsAnAccessoryTechniqueOnAHostedSession() throws Exception {
		ToolTestBase.assumeStagePortFree();
		ToolTestBase.startKWT();
		LobbyClient window = new LobbyClient();
		final GA2StatusEditor editor = GA2StatusEditorTest.open(window.getKWTManager());
		window.getKWTManager().setRootContainer(editor.rootPanel);
		window.step();
		window.clickAtRest(editor.rootPanel.connectionDlg.btnHost);
		window.loop(new LobbyClient.Until(){ public boolean done(){ return editor.con != null && editor.con.getStagePanel() instanceof PracticeStagePanel; } });

		int style = editor.rootPanel.statusPanel.styleIndex;
		final TechData punch = editor.gameSetting.getAccs(7).getActiveSkill(style).tec[0];
		editor.gsModifier.modifyAccsTech(7, style, punch, 77, punch.mp, punch.usevoltage);
		window.loop(new LobbyClient.Until(){ public boolean done(){ return punch.damage == 77; } });
		editor.disconnectClients();
	}
}
