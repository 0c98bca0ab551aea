package tool.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ga2.client.GetAmped2;
import ga2.data.AccessoryData;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;

import java.io.File;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Component;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.tool.scp.ObjectReader;

/**
 * The accessory editor on the shipped accessory conf: a name changed, set into the list, saved
 * to the file its code names, and read back.
 */
public class ConfingEditorTest {
	@Test
	public void editsAnAccessoryAndSavesTheConf() throws Exception {
		ToolConfingEditorWindow1.SelectNamePanel sel = openEditor();
		BasicTextField name = null;
		for(int l = 0; l < sel.getComponentCount(); l++){
			Component c = sel.componentAt(l);
			if(c instanceof BasicTextField && "$accs.2.name".equals(((BasicTextField)c).getText())) name = (BasicTextField)c;
		}
		assertNotNull("accessory 2 is shown first", name);

		File out = new File(ToolConfingEditorFileManager.FileName2);
		try {
			name.setText("Blue bracelet");
			press(sel, sel.btn_accsdata_set);
			press(sel, sel.btn_Savet);
			ObjectReader r = new ObjectReader();
			r.readFile(null, out);
			assertEquals("Blue bracelet", ((GameSetting)r.getReadObject()).getAccs(2).name);
		} finally {
			out.delete();
		}
	}

	/**
	 * A technique's states are written as state names; the save reads back the same bits, for
	 * STATE_FLOW (whose bits hold another name's) and for three flags at once.
	 */
	@Test
	public void savesTechniqueStatesThatCombineFlags() throws Exception {
		ToolConfingEditorWindow1.SelectNamePanel sel = openEditor();
		File out = new File(ToolConfingEditorFileManager.FileName2);
		try {
			ToolConfingEditorContainer.Call_AccsDate(2).skill[0].tec[0].states = StageConstants.STATE_FLOW;
			ToolConfingEditorContainer.Call_AccsDate(7).skill[0].tec[0].states =
				StageConstants.STATE_STAND | StageConstants.STATE_WALK | StageConstants.STATE_AIM;
			press(sel, sel.btn_Savet);
			ObjectReader r = new ObjectReader();
			r.readFile(null, out);
			GameSetting set = (GameSetting)r.getReadObject();
			assertEquals(StageConstants.STATE_FLOW, set.getAccs(2).skill[0].tec[0].states);
			assertEquals(StageConstants.STATE_STAND | StageConstants.STATE_WALK | StageConstants.STATE_AIM,
				set.getAccs(7).skill[0].tec[0].states);
		} finally {
			out.delete();
		}
	}

	/** the blank condition item stores no condition, 0, and the rest of the record is written */
	@Test
	public void theBlankConditionIsSetAsNoCondition() throws Exception {
		ToolConfingEditorWindow1.SelectNamePanel sel = openEditor();
		ToolConfingEditorContainer.Call_AccsDate(2).skill[0].tec[0].requires = 4;
		window.tec_requires_select.setSelectedIndex(0);
		sel.itemStateChanged(new ItemEvent(window.tec_requires_select, 12580, "", 1));
		press(sel, sel.btn_accsdata_set);
		assertEquals(0, ToolConfingEditorContainer.Call_AccsDate(2).skill[0].tec[0].requires);
	}

	/** deleting an accessory leaves the one at the highest id counted */
	@Test
	public void countAfterADeleteKeepsTheLastAccessory() {
		int n = ToolConfingEditorContainer.AccsDataSize();
		int count = ToolConfingEditorContainer.ture_AccsData();
		ToolConfingEditorContainer.Create_AccsData(n, new AccessoryData());
		ToolConfingEditorContainer.Create_AccsData(n + 1, new AccessoryData());
		ToolConfingEditorContainer.Delete_AccsData(n);
		try {
			assertEquals(count + 1, ToolConfingEditorContainer.ture_AccsData());
		} finally {
			ToolConfingEditorContainer.Delete_AccsData(n + 1);
		}
	}

	static ToolConfingEditorWindow1 window;

	static ToolConfingEditorWindow1.SelectNamePanel openEditor() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		ConfingEditor editor = new ConfingEditor(){{
			kwtmanager = new KWTManager();
		}};
		editor.init();
		ConfingEditor.RootPanel root = (ConfingEditor.RootPanel)editor.createRoot();
		window = root.window;
		return root.window.panel_selectname;
	}

	static void press(ToolConfingEditorWindow1.SelectNamePanel sel, Component button) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(button);
		sel.actionPerformed(e);
	}
}
