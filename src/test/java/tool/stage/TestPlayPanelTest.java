package tool.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import ga2.client.GetAmped2;
import ga2.data.StageConstants;
import ga2.stage.PlayerViewModel;
import ga2.stage.ui.TestPlayStagePanel;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.util.ResourceManager;
import raldelin.util.SoundManager;

import tool.KWTApp;

/**
 * The stage editor's test play of the shipped lounge stage, as the editor's buttons run it.
 */
public class TestPlayPanelTest {
	@Test
	public void testPlayAfterEditingTheStageScriptLoadsTheStageAndItsPlayer() {
		assumeFalse("the script editor is a window", GraphicsEnvironment.isHeadless());
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		KWTApp.res = ResourceManager.getRoot();
		AmpedStageEditor editor = new AmpedStageEditor();
		assertTrue(editor.arguments(new String[]{"-f", "/stage/lounge0/lounge0.sd2"}));
		editor.init();
		editor.createRoot().setRect(0, 0, 1104, 820);
		SoundManager.init();

		// EDIT, a script compiled in the script window, then the window closed
		editor.lp.param.editScriptToJava();
		editor.lp.param.sceditor.setText("void main(){}");
		editor.lp.param.sceditor.actionPerformed(new ActionEvent(this, 0, "Compile"));
		File props = new File("properties/stageeditor");
		boolean haddir = props.getParentFile().exists(), hadprops = props.exists();
		editor.lp.param.sceditor.close();
		if(!hadprops) props.delete();
		if(!haddir) props.getParentFile().delete();

		editor.lp.canvas.testPlay();
		TestPlayPanel tpp = (TestPlayPanel)editor.componentAt(editor.getComponentCount()-1);
		tpp.updateFrame();
		TestPlayStagePanel panel = (TestPlayStagePanel)tpp.con.getStagePanel();
		PlayerViewModel player = tpp.con.getPlayer();
		assertNotNull(player);
		assertEquals(player, panel.getPlayerTab(player.getID()).player);

		// aiming shows the style's aim model
		player.state = StageConstants.STATE_AIM;
		tpp.updateFrame();
	}
}
