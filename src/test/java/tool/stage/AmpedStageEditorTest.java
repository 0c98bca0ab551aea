package tool.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.AmpedExternalizer;
import ga2.data.AmpedStageData;
import ga2.setting.GameSetting;

import java.io.File;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.data.ModelData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.font.BufferedFont;
import raldelin.gfx.font.SystemFont;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.io.Externalizer;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.event.ActionEvent;

import tool.ComponentList;
import tool.KWTApp;

/**
 * The stage editor as tool.KWTApp starts it, without its window and sounds: arguments, init,
 * createRoot.
 */
public class AmpedStageEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Resource stagedir;
	AmpedStageEditor editor;

	@BeforeClass
	public static void gameData() throws Exception {
		Console.getConsole();
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
		KWTManager.initKWT(GameSetting.getSetting().getPlatformKWTInfo());
		// the default font of the game's KWT settings and the tools' label font of the kwttool
		// library
		ResourceLibrary lib = (ResourceLibrary)KWTManager.getBaseLibrary();
		lib.addFont("gothic", new SystemFont("Sans", 12, 0, BufferedFont.BUFFER_SMALL, GLConstants.GL_ALPHA));
		lib.addFont("C21wide", new SystemFont("Sans", 12, 0, BufferedFont.BUFFER_SMALL, GLConstants.GL_ALPHA));
	}

	static AmpedStageData.Entry entry(String name, String data, float x, float z) {
		AmpedStageData.Entry e = new AmpedStageData.Entry();
		e.name = name;
		e.data = data;
		e.loc.set(x, 0, z);
		return e;
	}

	/**
	 * A stage with one player, one object on a script model of its data folder, and one popup.
	 */
	@Before
	public void openStage() throws Exception {
		File dir = tmp.newFolder("resource");
		new File(dir, "stage/data").mkdirs();
		KWTApp.res = Resource.open(dir.getPath());
		stagedir = KWTApp.res.getResource("stage");

		ScriptModelData box = new ScriptModelData();
		box.bounds.set(0, 2, 0, 1, 2, 1);
		stagedir.getResource("data").create("box.scm", box);
		AmpedStageData d = new AmpedStageData();
		d.partsdata = "";
		d.players.add(entry("PLAYER0", "", 1, 2));
		d.objs.add(entry("OBJ0", "box.scm", 3, 4));
		d.pops.add(entry("", "", 5, 6));
		stagedir.create("t.sd2", d);
		stagedir.sync(1);

		editor = new AmpedStageEditor();
		assertTrue(editor.arguments(new String[]{"-f", "/stage/t.sd2"}));
		editor.init();
		editor.createRoot().setRect(0, 0, 1104, 820);
	}

	@Test
	public void opensEditsAndSavesAStage() throws Exception {
		assertEquals("/stage/t.sd2", editor.file.getPath());
		AmpedStageData.Entry player = (AmpedStageData.Entry)editor.data.players.get(0);
		AmpedStageData.Entry obj = (AmpedStageData.Entry)editor.data.objs.get(0);
		assertEquals(1, editor.getKGL(player).pos.x, 0);
		assertEquals(4, editor.getKGL(obj).pos.z, 0);
		assertEquals("the object's own bounds", 2, editor.getKGL(obj).getBoundBody().s, 0);
		assertEquals(1, editor.lp.objdata.objdatas.getItemSize());

		editor.lp.param.addPlayer(new Vector3D(7, 0, 8));
		AmpedStageData.Entry added = (AmpedStageData.Entry)editor.data.players.get(1);
		assertSame(added, editor.selections.get(0));
		assertSame(added, editor.lp.prop.entry);
		assertNotNull(editor.getKGL(added));
		editor.lp.param.delPopup(0);
		assertEquals(0, editor.data.pops.size());

		editor.saveData(stagedir, "t2.sd2");
		assertEquals("/stage/t2.sd2", editor.file.getPath());
		assertEquals("bound to the new file", editor.file, editor.data.getResource());

		AmpedStageData saved = (AmpedStageData)Resource.open(tmp.getRoot().getPath()).getResource("resource/stage/t2.sd2").getContent();
		assertEquals(2, saved.players.size());
		assertEquals(7, ((AmpedStageData.Entry)saved.players.get(1)).loc.x, 0);
		assertEquals("box.scm", ((AmpedStageData.Entry)saved.objs.get(0)).data);
		assertEquals(0, saved.pops.size());
	}

	@Test
	public void entriesAreTypedByTheListHoldingThem() {
		AmpedStageData.Entry part = entry("zr1", "", 0, 0);
		editor.data.stageobjs.add(part);
		assertEquals(-1, editor.getEntryType(null));
		assertEquals(-1, editor.getEntryType(entry("PLAYER0", "", 1, 2)));
		assertEquals(0, editor.getEntryType((AmpedStageData.Entry)editor.data.players.get(0)));
		assertEquals(1, editor.getEntryType((AmpedStageData.Entry)editor.data.objs.get(0)));
		assertEquals(2, editor.getEntryType(part));
		assertEquals(3, editor.getEntryType((AmpedStageData.Entry)editor.data.pops.get(0)));
		assertNull("no model for an entry of no list", editor.getKGL(entry("PLAYER0", "", 1, 2)));
	}

	@Test
	public void objectsWithoutAModelShowAsTheirBounds() {
		editor.lp.param.addObject(null);
		AmpedStageData.Entry e = (AmpedStageData.Entry)editor.data.objs.get(1);
		KGLScriptModel kgl = editor.getKGL(e);
		assertSame("no data: drawn as a box", KGLModel.KGL_NULL, kgl.getModel());
		assertEquals(0.5f, kgl.getBoundBody().s, 0);

		e.data = "box.scm";
		editor.lp.prop.changeData();
		assertSame(KGLModel.KGL_NULL, kgl.getModel());
		assertEquals(2, kgl.getBoundBody().s, 0);
	}

	@Test
	public void aStageOnASingleModelHasNoStagePartsToShow() {
		AmpedStageData d = new AmpedStageData();
		d.partsdata = "";
		d.setModelData(new ModelData());
		editor.setData(d);
		assertEquals(1, editor.view.parts.length);
		editor.lp.canvas.canvas.updateLayerVisible(editor.lp.layer.layer);
		assertTrue(editor.view.parts[0].kgl.isVisible());
	}

	@Test
	public void objectsAreNotPickedWhileOBJECTIsOff() {
		AmpedStageData.Entry obj = (AmpedStageData.Entry)editor.data.objs.get(0);
		StageCanvas.Canvas c = editor.lp.canvas.canvas;
		editor.lp.canvas.selobject.setSelected(false);
		c.pick(new Vector3D(3, 100, 4), new Vector3D(0, -200, 0));
		assertTrue(editor.selections.toString(), !editor.selections.contains(obj));

		editor.lp.canvas.selobject.setSelected(true);
		c.pick(new Vector3D(3, 100, 4), new Vector3D(0, -200, 0));
		assertSame(obj, editor.selections.get(0));
	}

	static void enter(StageParamPanel.ParamSet row, Object field) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(field);
		row.actionPerformed(e);
	}

	/**
	 * A new row renamed to a name another parameter holds is stored as "speed1"; its value goes
	 * there too.
	 */
	@Test
	public void aValueIsStoredUnderTheRowsOwnKey() {
		Hashtable params = editor.data.scm.params;
		params.put("speed", "1");
		editor.lp.param.addParam();
		ComponentList rows = editor.lp.param.paramlist;
		StageParamPanel.ParamSet row = (StageParamPanel.ParamSet)rows.componentAt(rows.getComponentCount()-1);
		row.name.setText("speed");
		enter(row, row.name);
		row.val.setText("5");
		enter(row, row.val);
		assertEquals("1", params.get("speed"));
		assertEquals("5", params.get("speed1"));
	}
}
