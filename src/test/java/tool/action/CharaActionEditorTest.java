package tool.action;

import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.data.ScriptModelData;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;

import tool.KWTApp;

/**
 * The character action editor on the shipped lounge stage: an action script opened and saved
 * in place, in a resource folder of the test's own.
 */
public class CharaActionEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensSavesAndReadsBackAnActionScript() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		new File(tmp.getRoot(), "action").mkdir();
		Files.copy(new File("resource/action/base.scm").toPath(), new File(tmp.getRoot(), "action/base.scm").toPath());
		KWTApp.res = Resource.open(tmp.getRoot().getPath());
		File props = new File("properties"), scripts = new File("scripts");
		boolean hadprops = props.exists(), hadscripts = scripts.exists();
		try {
			CharaActionEditor editor = new CharaActionEditor(){{
				kwtmanager = new KWTManager();
			}};
			assertTrue(editor.arguments(new String[]{"-stage", "stage/lounge0/lounge0.sd2"}));
			editor.init();
			editor.createRoot();
			Stage stage = editor.getRootPanel().server.getStage();
			boolean npc = false;
			for(int l = 0; l < stage.getModelNum(); l++){
				AmpedModel m = stage.modelAt(l);
				if(m instanceof PlayerModel && "$npc.24.name".equals(((PlayerModel)m).getUserInfo().name)) npc = true;
			}
			assertTrue("the default NPC stands on the stage", npc);

			ToolCharaScriptPanel sp = editor.getRootPanel().getScriptPanel();
			sp.openFile("/action/base.scm", false);
			sp.quickSaveData();
			ScriptModelData saved = (ScriptModelData)Resource.open(tmp.getRoot().getPath()).getResource("action/base.scm").getContent();
			assertTrue(saved.kclass.getKMethod("punch") != null);
		} finally {
			if(!hadprops) delete(props);
			if(!hadscripts) delete(scripts);
		}
	}

	static void delete(File f) {
		File[] l = f.listFiles();
		if(l != null) for(File c : l) delete(c);
		f.delete();
	}
}
