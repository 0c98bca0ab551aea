package tool.action;

import static org.junit.Assert.assertEquals;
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
import raldelin.util.PropertyManager;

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

	/**
	 * Scripts opened one after another all stay in the stored file history, newest first, and
	 * opening one again does not count it twice.
	 */
	@Test
	public void keepsEachOpenedScriptInTheFileHistory() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		new File(tmp.getRoot(), "action").mkdir();
		Files.copy(new File("resource/action/base.scm").toPath(), new File(tmp.getRoot(), "action/base.scm").toPath());
		Files.copy(new File("resource/action/base.scm").toPath(), new File(tmp.getRoot(), "action/copy.scm").toPath());
		KWTApp.res = Resource.open(tmp.getRoot().getPath());
		File props = new File("properties"), scripts = new File("scripts");
		boolean hadprops = props.exists(), hadscripts = scripts.exists();
		File stored = new File(props, "CharActionEditor");
		byte[] kept = stored.exists() ? Files.readAllBytes(stored.toPath()) : null;
		stored.delete();
		try {
			CharaActionEditor editor = new CharaActionEditor(){{
				kwtmanager = new KWTManager();
			}};
			assertTrue(editor.arguments(new String[]{"-stage", "stage/lounge0/lounge0.sd2"}));
			editor.init();
			editor.createRoot();
			ToolCharaScriptPanel sp = editor.getRootPanel().getScriptPanel();
			sp.openFile("/action/base.scm", true);
			sp.openFile("/action/copy.scm", true);
			sp.openFile("/action/copy.scm", true);
			PropertyManager pr = CharaActionEditor.pr;
			assertEquals("2", pr.getString("fileCount"));
			assertEquals("/action/copy.scm", pr.getString("fileName0"));
			assertEquals("/action/base.scm", pr.getString("fileName1"));
		} finally {
			if(kept != null) Files.write(stored.toPath(), kept);
			else stored.delete();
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
