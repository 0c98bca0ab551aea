/*
 * Loads script-model resources, lists the methods of their compiled script class with labels built
 * from the `//` comments above each method, and runs the selected method on the player view model.
 * Two tabs share one scroll pane. The character tab takes its path from a resource field, and the
 * equipment tab takes it from a combo box filled from item tec data; `isCombo` decides which
 * source every open, save, edit and load path uses. `scmdata` is the shared current data.
 * `updateList` rebuilds the list, `backupNamelist` and `kmethodtable` from its compiled class, and
 * `runScript` resolves the selected label through that table. Edits come back either from an
 * in-process `ScriptEditor` or from a `.ssc` file under `scripts/`, then are compiled and pushed
 * into the game caches. `setLog`, `setMenuBar` and `setProperty` must supply `log`, `menu` and
 * `pr` before the file, save and edit-type actions run, since those fields are used without null
 * checks.
 */
package tool.action;

import ga2.data.AccessoryData;
import ga2.data.VehicleData;
import ga2.setting.GameSetting;
import ga2.stage.AmpedScript;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.data.ScriptModelData;
import raldelin.geom.Rect2D;
import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.FocusEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.scp.KClass;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;
import raldelin.scp.RaldelinScript;
import raldelin.tool.scp.CodeBuilder;
import raldelin.util.PropertyManager;

import tool.ELabel;
import tool.KWTApp;
import tool.ResourceField;
import tool.ScriptEditor;
import tool.ScriptFileExporter;

class ToolCharaScriptPanel extends Container implements ActionListener,
		ItemListener {
	/**
	 * `TAB_CHARA` and `TAB_EQUIP` index both `listTab` and `panelList`, so every tab number must
	 * stay below `TAB_LIMIT`.
	 */
	public static final int TAB_LIMIT = 2;

	public static final int TAB_CHARA = 0, TAB_EQUIP = 1;

	/**
	 * Values of `editType`; the two checkboxes set them and they are persisted under the
	 * `"editType"` property.
	 */
	static final int EDIT_JAVASWING = 0, EDIT_APPLICATION = 1;

	/**
	 * Seeded into the combo box by the constructor so the equipment tab has an entry to open
	 * before any item data is set.
	 */
	static final String BASE_MOTION = "/action/base.scm";

	/**
	 * Character-tab path field; `getResource()` resolves the typed path, and a null result means
	 * the path does not name a usable resource.
	 */
	private ResourceField scmfile;

	private BasicComboBox scmbox;

	/**
	 * Resource last opened from the combo box; the equipment-tab save and edit paths use it rather
	 * than re-resolving the selected item.
	 */
	private Resource boxres;

	private FlatButton scmsave, run, edit;

	/**
	 * Starts at 0, which equals `TAB_CHARA`, so `pushTab(TAB_CHARA)` before any other tab change
	 * returns without reloading anything.
	 */
	private int selectTabNo;
	/**
	 * One `ScriptListPanel` per tab, stored in tab order, so `panelList.get(tabNo)` gives the
	 * tab's list.
	 */
	private ArrayList panelList = new ArrayList();

	/**
	 * `selectList` is the current tab's list; `updateList`, `runScript` and the name filter only
	 * ever touch this one.
	 */
	private ScriptListPanel selectList, charaMethodNameList,
			accessoryMethodNameList;

	private ScriptEditor editor;
	private ScriptModelData scmdata = new ScriptModelData(); // スクリプトのデータ
																// （テクニック名とスクリプトのソース）

	private RaldelinScript script = new KGLScript();
	/**
	 * Path of the last file opened or saved through the field; `quickSaveData` overwrites in place
	 * only while it still equals the field text.
	 */
	private String openfilename;
	private BasicTextField scriptname;
	/**
	 * Full set of labels from the last `updateList`, kept so the name filter can rebuild the list
	 * from it.
	 */
	private ArrayList backupNamelist = new ArrayList();

	/**
	 * Maps each list label, either the bare method name or `"name [ comment ] "`, to its
	 * `KMethod`, so the label text itself is the lookup key.
	 */
	private Hashtable kmethodtable = new Hashtable();

	private FlatButton sscload;
	private BasicCheckbox checkJava;
	private BasicCheckbox checkApp;

	private CharaActionEditor.RootPanel root;
	private ToolCharaEditorMenuBar menu;
	private BasicTextField log;

	/**
	 * `isSave` is true once the current data came from, or was written to, a file; `isCombo` is
	 * true while the equipment tab is showing.
	 */
	private boolean isSave = false, isCombo = false;
	private PropertyManager pr;
	/**
	 * Bounds of the in-process editor window, read from and written back to the `rect_*`
	 * properties.
	 */
	private Rect2D scriptwindow = new Rect2D();

	private PlayerViewModel model;
	/**
	 * Scratch list of source lines, refilled by each `getScriptComment` call.
	 */
	private ArrayList sourceList = new ArrayList();
	private ScrollPane sp;
	private ToggleButton listTab[] = new ToggleButton[TAB_LIMIT];

	/**
	 * Character-tab path, restored from the `history_0` property.
	 */
	private String listScmPath = new String();

	private DrawingFigure bgbackfigure;
	private Rectangle backrect;
	private DrawingFigure panelbackfigure;
	private Rectangle panelbackrect;

	private ScriptFileExporter exporter;

	private int editType = EDIT_JAVASWING;

	/**
	 * Vehicle data whose tec techset names become combo-box paths.
	 */
	private VehicleData itemData;

	// ---------------------------------------------------------------------
	ToolCharaScriptPanel(CharaActionEditor.RootPanel root) {
		this.root = root;
		// Initial model; `setModel` may later replace it.
		model = root.getStagePlayerViewModel();

		exporter = new ScriptFileExporter();

		// ----- スクリプト名
		ELabel el = new ELabel("スクリプト");
		el.setRect(8, 4, 80, 16);
		add(el);

		// ----- scmファイル名
		el = new ELabel("SCM ファイル");
		el.setRect(8, 42, 80, 16);
		add(el);

		// --------------------
		scmfile = new ResourceField(
				KWTApp.res.getResource("/action"),
				1);
		scmfile.setRect(8, 60, 210, 16);
		scmfile.addFocusListener(this);

		add(scmfile);

		scmbox = new BasicComboBox();
		// Same bounds as `scmfile`, so the two overlap and `setSelectTabPanel` shows only one of
		// them.
		scmbox.setRect(8, 60, 210, 16);
		scmbox.addActionListener(this);
		scmbox.addItem(BASE_MOTION);
		scmbox.setVisible(false);
		add(scmbox);

		scmsave = new FlatButton("保存");
		scmsave.setRect(236, 60, 58, 16);
		add(scmsave);

		// ----------------------------------- スクリプト名
		el = new ELabel("選択スクリプト");
		el.setRect(8, 82, 130, 16);
		add(el);

		scriptname = new BasicTextField();
		scriptname.setRect(8, 98, 127, 16);
		scriptname.addTextListener(this);
		scriptname.addFocusListener(this);
		add(scriptname);

		el = new ELabel("スクリプトファイル （SSCファイル)");
		el.setRect(8, 118, 80, 16);
		add(el);

		run = new FlatButton("実行");
		edit = new FlatButton("編集");

		// The shared group keeps the Java and Application boxes mutually exclusive.
		CheckboxGroup cbx = new CheckboxGroup();

		// ================================================================
		checkJava = new BasicCheckbox("Java", cbx);
		checkJava.addActionListener(this);
		add(checkJava);

		checkApp = new BasicCheckbox("Application", cbx);
		checkApp.addActionListener(this);
		add(checkApp);

		// ================================================================
		sscload = new FlatButton("読み込み＆コンパイル");

		run.setRect(144, 98, 58, 16);
		edit.setRect(206, 98, 58, 16);

		checkJava.setRect(268, 98, 80, 16);
		checkApp.setRect(268, 120, 80, 16);

		sscload.setRect(8, 136, 208, 16);

		add(run);
		add(edit);
		add(sscload);

		charaMethodNameList = new ScriptListPanel();
		charaMethodNameList.addActionListener(this);
		panelList.add(charaMethodNameList);

		accessoryMethodNameList = new ScriptListPanel();
		accessoryMethodNameList.addActionListener(this);
		panelList.add(accessoryMethodNameList);

		selectList = charaMethodNameList;

		sp = new BasicScrollPane(true, false);
		// Initial size from the root height; `updateLayout` later replaces these bounds.
		sp.setRect(8, 120, 236, root.bnd.h - 185);
		sp.setContent(selectList);
		add(sp);

		bgbackfigure = new DrawingFigure();
		backrect = new Rectangle(0, 0, 252, root.bnd.h - 53, 2);
		bgbackfigure.setDrawingObject(backrect);
		bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
		bgbackfigure.setFill(CosmicStyle.gray2fill);

		panelbackfigure = new DrawingFigure();
		panelbackrect = new Rectangle(0, 0, 252, root.bnd.h - 53, 2);
		panelbackfigure.setDrawingObject(panelbackrect);
		panelbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
		panelbackfigure.setFill(CosmicStyle.gray2fill);

		scmfile.addActionListener(this);
		scmsave.addActionListener(this);

		run.addActionListener(this);
		edit.addActionListener(this);
		sscload.addActionListener(this);
		// 初期MethodNameList検索
		updateList();
		openfilename = scmfile.getText();

		String tabName[] = { "キャラ", "装備品" };
		for (int i = 0; i < listTab.length; i++) {
			listTab[i] = new ToggleButton(tabName[i]);
			listTab[i].setRect(4 + 62 * i, 20, 62, 20);
			listTab[i].addActionListener(this);
			add(listTab[i]);
		}
		// Matches `selectTabNo`'s starting value of 0.
		listTab[0].setSelected(true);

		// `compile` relies on `CodeBuilder`, which is given `KGLScript` as its default class here.
		CodeBuilder.setDefaultClass(KGLScript.class);
	}

	public void setLog(BasicTextField text) {
		log = text;
	}

	public void setModel(PlayerViewModel newModel) {
		model = newModel;
	}

	/**
	 * Reads the editor bounds with defaults of 100, 100, 400, 400; for example, a missing `rect_w`
	 * leaves the width at 400, and a stored non-numeric value makes `parseInt` throw.
	 */
	public void setProperty(PropertyManager props) {
		pr = props;
		String strs[] = { "rect_x", "rect_y", "rect_w", "rect_h" };

		// ----- サイズ
		int setrect[] = { 100, 100, 400, 400 }, i;
		for (i = 0; i < 4; i++) {
			String value = pr.getString(strs[i]);
			if (value != null) {
				setrect[i] = Integer.parseInt(value);
			}
		}
		// ----- bounds
		scriptwindow.x = setrect[0];
		scriptwindow.y = setrect[1];
		scriptwindow.w = setrect[2];
		scriptwindow.h = setrect[3];
		// ----- filepath
		String value = pr.getString("history_0");
		if (value != null) {
			listScmPath = value;
		}
		scmfile.setText(listScmPath);

		if (scmfile.getResource() != null) {
			setScriptModelData((ScriptModelData) scmfile.getResource()
					.getContent());
			updateList();

		} else {
			scmfile.setText("");
		}

		// Since `selectTabNo` is still 0 on first setup, this only has an effect if the equipment
		// tab was selected earlier.
		pushTab(TAB_CHARA);
		initEditType();
	}

	/**
	 * Only a stored value of `EDIT_APPLICATION` checks the Application box; every other value
	 * checks Java.
	 */
	private void initEditType() {
		Object value = pr.get("editType");
		if (value != null) {
			editType = Integer.parseInt(value.toString());
		}
		if (editType == EDIT_APPLICATION) {
			checkApp.setSelected(true);
		} else {
			checkJava.setSelected(true);
		}
	}

	public void setScriptWindowSize(Rect2D rect) {
		scriptwindow = rect;
	}

	public boolean isSave() {
		return isSave;
	}

	public void setMenuBar(ToolCharaEditorMenuBar menubar) {
		menu = menubar;
	}

	/**
	 * Sizes depend on both the panel width and the root height; for example, a root height of 800
	 * gives the scroll pane 230 pixels.
	 */
	public void updateLayout() {
		sp.setRect(10, 160, bnd.w - 20, root.bnd.h - 570);

		backrect.set(5, 40, bnd.w - 12, root.bnd.h - 448, 2);
		bgbackfigure.setDrawingObject(backrect);

		panelbackrect.set(0, 0, bnd.w - 2, root.bnd.h - 403, 2);
		panelbackfigure.setDrawingObject(panelbackrect);
	}

	/**
	 * Background figures are painted before the children so the controls appear on top.
	 */
	public void paint(KWTGraphics g) {
		panelbackfigure.paint(g);
		bgbackfigure.paint(g);
		super.paint(g);
	}

	/**
	 * Dispatches on source identity; any source not matched here, such as the tab buttons, goes to
	 * `actionEventTab`.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		if (o == scmfile) {
			openFile();

		} else if (o == scmsave) {
			quickSaveData();

		} else if (o == run) {
			runScript();

		} else if (o == edit) {
			editScript();

		} else if (o == checkJava) {
			setSelectedEditType(EDIT_JAVASWING);
		} else if (o == checkApp) {
			setSelectedEditType(EDIT_APPLICATION);

		} else if (o == sscload) {
			loadSSC();

		} else if (o == selectList) {
			KMethod km = runScript();
			if (km != null) {
				scriptname.setText(km.name);
				root.setUpdatableStageCanvas(true);
				e.consume();
			}

		} else if (o == scmbox) {
			openFileComboBox(scmbox.getSelectedItem());

		} else {
			actionEventTab(o);
		}
	}

	/**
	 * Only the save button is handled here.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == scmsave) {
			quickSaveData();

		}
	}

	private void actionEventTab(Object o) {
		for (int i = 0; i < listTab.length; i++) {
			if (o == listTab[i]) {
				pushTab(i);
			}
		}
	}

	/**
	 * The two IDs are the focus-gained and focus-lost events named in the comments; the return
	 * value reports whether a handler consumed the event.
	 */
	protected boolean processFocusEvent(FocusEvent e) {
		switch (e.getID()) {
		case 12288: // フォーカス取得
			focusGained(e);
			break;

		case 12289: // フォーカス喪失
			focusLost(e);
			break;
		}

		return e.isConsumed();
	}

	public void focusGained(FocusEvent e) {
		if (e.getSource() == scriptname) {
			scriptname.setEditable(true);
		}
	}

	/**
	 * Persists the choice right away, so `pr` must already be set.
	 */
	private void setSelectedEditType(int type) {
		editType = type;
		pr.put("editType", Integer.toString(editType));
		pr.save();
	}

	/**
	 * When the current file is unsaved, it is saved first. If a loaded file stays unsaved, nothing
	 * changes; otherwise isSave is set and the method calls itself once, this time taking the first
	 * branch. The new file leaves isSave false, so the next quick save goes through the save-as
	 * dialog.
	 */
	public void createNewFile() {
		if (isSave) {
			pushTab(TAB_CHARA);
			setScriptModelData(new ScriptModelData()); // 新しいスクリプトモデルに更新
			updateList();

			scmfile.setText("/newscm.scm");
			openfilename = scmfile.getText();

			scmdata.setScriptSource("extends ga2.stage.AmpedScript;\n");
			scriptname.setText("");

			log.setText("新規ファイル作成（まだセーブされていません）");
			isSave = false;

		} else {
			quickSaveData();
			// Aborts when the save left the data unsaved and there was something to save; an empty
			// path on the character tab counts as nothing to lose, so a new file proceeds.
			if (!isSave && (isCombo || scmfile.getText().length() > 0)) {
				return;
			}
			isSave = true;
			createNewFile();
		}
	}

	public String getResourceNameToLoad() {
		return scmfile.getResourceNameToLoad();
	}

	/**
	 * The cast is done before `scmdata` is assigned, so content that is not a `ScriptModelData`
	 * leaves the current data untouched and only logs an error.
	 */
	public void openFile() {
		if (scmfile.getResource() == null) {
			log.setText(scmfile.getText() + "  が存在しないか無効なファイルです");
			return;
		}
		try {
			setScriptModelData((ScriptModelData) scmfile.getResource()
					.getContent());
			updateList();
			openfilename = scmfile.getText();
			menu.updateFileHistory(openfilename);
			setFileHistory(openfilename);
			isSave = true;
			log.setText(openfilename + "   を開きました");
			scriptname.setText("");

			exporter.isSSCFile(scmfile.getResource());
			updateMotion();

		} catch (ClassCastException ex) {
			log.setText("この形式のファイルは開けません");
		}
	}

	/**
	 * On an unresolved path the previous field text is put back, so the old selection stays. With
	 * `history`, switching to the character tab may already reload `scmdata` from the new path
	 * before the try block loads it again.
	 */
	public void openFile(String path, boolean history) {
		String nowname = scmfile.getText();
		scmfile.setText(path);
		if (scmfile.getResource() == null) {
			log.setText(path + "  が存在しないか無効なファイルです");
			scmfile.setText(nowname);
			return;
		}
		if (history) {
			listScmPath = path;
			pushTab(TAB_CHARA);
		}

		try {
			setScriptModelData((ScriptModelData) scmfile.getResource()
					.getContent());
			updateList();
			openfilename = scmfile.getText();
			menu.updateFileHistory(path);
			setFileHistory(path);
			isSave = true;
			log.setText(openfilename + "   を開きました");

			updateMotion();
			exporter.isSSCFile(scmfile.getResource());

		} catch (ClassCastException ex) {
			log.setText("この形式のファイルは開けません");
		}
	}

	/**
	 * A null item or an unresolved path returns silently without logging. `boxres` is updated only
	 * after the content has been cast and listed.
	 */
	private void openFileComboBox(Object obj) {
		if (obj == null) {
			return;
		}
		String path = obj.toString();
		Resource r = KWTApp.res.getResource(path);
		if (r == null) {
			return;
		}

		try {
			setScriptModelData((ScriptModelData) r.getContent());
			updateList();
			isSave = true;
			log.setText(r.getPath() + "   を開きました");

			updateMotion();

			boxres = r;
			exporter.isSSCFile(r);

		} catch (ClassCastException ex) {
			log.setText("この形式のファイルは開けません");
		}
	}

	public void asSaveData() {
		if (isCombo) {
			asSaveComboBox();
		} else {
			asSaveResourceField();
		}
	}

	/**
	 * Stage-canvas updates are paused while the modal dialog is shown. The dialog opens at
	 * `/chara/action` unless the current resource gives it a directory and file name.
	 */
	private void asSaveResourceField() {
		if (scmfile.getText().length() <= 0) {
			log.setText("SCMファイルが読み込まれていません");
			return;
		}
		root.setUpdatableStageCanvas(false);

		ArchiveDialog dialog = new BasicArchiveDialog("SAVE SCRIPT-MODEL",
				KWTApp.res.getResource("/chara/action"), 0);

		dialog.setBranch(".scm");
		if (scmfile.getResource() != null) {
			dialog.setDir(scmfile.getResource());
			dialog.setFile(scmfile.getResource().getName());
		}
		dialog.show((Container) getRootContainer(), null);
		root.setUpdatableStageCanvas(true);

		// Cancelling leaves the directory or the file null, and nothing is saved.
		if (dialog.getSelectedDir() == null || dialog.getSelectedFile() == null) {
			return;
		}

		try {
			dialog.saveResource(scmdata);
			// The directory is synced after writing so the new file can be resolved, and the field
			// is then pointed at it.
			Resource ref = KWTApp.res
					.getResource(dialog.getSelectedDir().getPath());
			ref.sync(1);
			scmfile.setRef(ref);
			scmfile.setText(dialog.getSelectedDir().getPath() + "/"
					+ dialog.getSelectedFile());
			scmfile.updateLayout();

			log.setText(scmfile.getText() + "  セーブしました");

			openfilename = scmfile.getText();
			isSave = true;

			// Each successful save also exports the source as a `.ssc` file.
			exporter.exportSSC(scmfile.getText(), scmdata.getScriptSource());

		} catch (Exception ioe) {
			ioe.printStackTrace();

			log.setText(scmfile.getText() + "  セーブ失敗");
		}
	}

	/**
	 * A save-as replaces the selected entry with the new path appended at the end. For example,
	 * `[base, a, b]` with `a` selected, saved as `c`, becomes `[base, b, c]` with `c` selected.
	 */
	private void asSaveComboBox() {
		Object obj = scmbox.getSelectedItem();
		if (obj == null) {
			log.setText("SCMファイルが読み込まれていません");
			return;
		}

		ArchiveDialog dialog = new BasicArchiveDialog("SAVE SCRIPT-MODEL",
				KWTApp.res.getResource("/chara/action"), 0);

		dialog.setBranch(".scm");
		if (boxres != null) {
			dialog.setDir(boxres);
			dialog.setFile(boxres.getName());
		}
		dialog.show((Container) getRootContainer(), null);

		if (dialog.getSelectedDir() == null || dialog.getSelectedFile() == null) {
			return;
		}

		try {
			dialog.saveResource(scmdata);
			Resource ref = KWTApp.res
					.getResource(dialog.getSelectedDir().getPath());
			ref.sync(1);

			scmbox.removeItemAt(scmbox.getSelectedIndex());
			scmbox.addItem(dialog.getSelectedDir().getPath() + "/"
					+ dialog.getSelectedFile());
			scmbox.setSelectedIndex(scmbox.getItemSize() - 1);
			boxres = KWTApp.res.getResource(scmbox.getSelectedItem().toString());

			log.setText(scmbox.getSelectedItem().toString() + "  セーブしました");

			openfilename = scmbox.getSelectedItem().toString();
			isSave = true;
			exporter.exportSSC(openfilename, scmdata.getScriptSource());

		} catch (Exception ioe) {
			ioe.printStackTrace();
			log.setText(scmbox.getSelectedItem().toString() + "  セーブ失敗");
		}
	}

	// 上書き保存用
	public void quickSaveData() {
		if (!isCombo) { // ResourceField
			if (isSave && openfilename.equals(scmfile.getText())) {
				scmfile.setText(openfilename);
				// If the path no longer resolves, nothing is written and nothing is logged.
				if (scmfile.getResource() != null) {
					scmfile.getResource().update(scmdata);
					scmfile.updateLayout();
					isSave = true;

					log.setText(openfilename + "  セーブしました");

					exporter.exportSSC(scmfile.getText(), scmdata
							.getScriptSource());
				}
			} else { // 違うファイルまたは読み込んでいない場合
				if (scmfile.getText().length() <= 0) {
					log.setText("SCMファイルが読み込まれていません");
					return;
				}
				asSaveData();
			}

		} else { // ComboBox
			saveComboBoxFile();
		}
	}

	/**
	 * When `isSave` is true but `boxres` is null, nothing is written.
	 */
	private void saveComboBoxFile() {
		if (isSave) {
			if (boxres != null) {
				boxres.update(scmdata);
				isSave = true;

				log.setText(scmbox.getSelectedItem().toString()
						+ "  セーブしました");

				exporter.exportSSC(boxres, scmdata
						.getScriptSource());
			}
		} else { // 違うファイルまたは読み込んでいない場合
			if (scmbox.getSelectedItem().toString().length() <= 0) {
				log.setText("SCMファイルが読み込まれていません");
				return;
			}
			asSaveComboBox();
		}
	}

	/**
	 * Only the latest path is kept, under the single key `history_0`.
	 */
	private void setFileHistory(String path) {
		if (pr != null) {
			pr.put("history_0", path);
			pr.save();
		}
	}

	// -----------------------------------------------------------------------
	// スクリプトファイル（SSCファイル）のロード
	// -----------------------------------------------------------------------
	private void loadSSC() {
		Resource r;
		if (isCombo) {
			r = KWTApp.res.getResource(scmbox.getSelectedItem().toString());
		} else {
			r = scmfile.getResource();
		}
		if (r == null) {
			log.setText("SCMファイルが読み込まれていません");
			return;
		}
		String source = exporter.loadSSC(r);
		String path = r.getPath();
		// Builds the relative name used in the console messages; for example,
		// `/chara/action/tech.scm` becomes `chara/action/tech.ssc`. This requires a `.` after the
		// first character.
		path = path.substring(1, path.lastIndexOf("."));
		path += ".ssc";
		if (source != null) {
			// Held under the paint lock so painting never sees the source, class and list partly
			// updated.
			synchronized (KWTManager.PAINT_LOCK) {
				// ----- ソースをセット
				scmdata.setScriptSource(source);

				// ----- コンパイルされたKClassを貼る
				KClass kc = compile(source);
				if (kc != null) {
					scmdata.kclass = kc;
					// The resource's content is replaced so later opens of this path get the
					// recompiled data.
					r.setContent(scmdata);
					_flushTechs();
					System.out.println("ファイル読み込み成功scripts/" + path);
					System.out.println("compile OK.. scripts/" + path);
					log.setText("読み込みOK");

					// ----- KClassを貼る
					scmdata.kclass = kc;

					log.setText("スクリプト更新");
					updateList();

				} else {
					System.out.println("ファイル読み込み成功scripts/" + path);
					System.out.println("compile Error..   scripts/" + path);
					log.setText("スクリプトでエラーです。確認してください");
				}
			}
		}
	}

	/**
	 * Drops the cached scripts of every non-null accessory, style and weapon in the global
	 * setting. It then, for each `PlayerModel` on the stage, flushes and re-initialises its tech
	 * scripts so a newly compiled class takes effect; the flush has to come before `initScripts`.
	 */
	void _flushTechs() {
		GameSetting set = GameSetting.getSetting();

		for (int l = 0; l < set.accs.length; l++) {
			if (set.accs[l] != null) {
				set.accs[l].flush();
			}
		}
		for (int l = 0; l < set.style.length; l++) {
			if (set.style[l] != null) {
				set.style[l].flush();
			}
		}
		for (int l = 0; l < set.weapon.length; l++) {
			if (set.weapon[l] != null) {
				set.weapon[l].flush();
			}
		}

		StageClient sc = root.client;
		for (int l = 0; l < sc.getModelNum(); l++) {
			if (sc.modelAt(l) instanceof PlayerModel) {
				((PlayerModel) sc.modelAt(l)).flushTechScripts();
				((PlayerModel) sc.modelAt(l)).initScripts();
			}
		}
	}

	/**
	 * Returns the index of the first item equal to `path`, or -1; `equals` is called on each item,
	 * so items must be non-null.
	 */
	private int hasSameFilePath(String path) {
		for (int i = 0; i < scmbox.getItemSize(); i++) {
			Object obj = scmbox.getItemAt(i);
			if (obj.equals(path)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Pushing the tab that is already selected does nothing, so the data is not reloaded.
	 */
	private void pushTab(int tabNo) {
		if (selectTabNo != tabNo) {
			for (int i = 0; i < listTab.length; i++) {
				listTab[i].setSelected(false);
			}
			listTab[tabNo].setSelected(true);
			setSelectTabPanel(tabNo);

		} else {
			return;
		}
	}

	/**
	 * The character tab reloads `scmdata` from the field's resource, and the equipment tab from
	 * the selected combo item, which must be non-null. An unresolved path sets `scmdata` to null,
	 * so `updateList` returns early and the newly shown list keeps its previous items.
	 */
	private void setSelectTabPanel(int tabNo) {
		switch (tabNo) {
		case TAB_CHARA:
			listScmPath = scmfile.getText();
			scmfile.setText(listScmPath);
			scmfile.setVisible(true);
			scmbox.setVisible(false);
			isCombo = false;

			if (scmfile.getResource() != null) {
				setScriptModelData((ScriptModelData) scmfile.getResource()
						.getContent());
			} else {
				scmdata = null;
			}
			break;

		case TAB_EQUIP:
			scmfile.setVisible(false);
			scmbox.setVisible(true);
			isCombo = true;
			String path = scmbox.getSelectedItem().toString();
			Resource r = KWTApp.res.getResource(path);
			if (r != null) {
				setScriptModelData((ScriptModelData) r.getContent());
			} else {
				scmdata = null;
			}
			break;
		}
		selectList = (ScriptListPanel) panelList.get(tabNo);
		sp.setContent((ScriptListPanel) panelList.get(tabNo));

		// Set before `updateList`; the editor's window listener compares against this value to
		// tell whether the tab changed while it was open.
		selectTabNo = tabNo;

		updateList();
	}

	public void updateFrame() {
		super.updateFrame();
	}

	// -----------------------------------------------------------------------
	// モデルのモーション設定
	// -----------------------------------------------------------------------
	private void updateMotion() {
		if (scmfile.getText().equals("/chara/action/base.scm")) {
			model.setMotion("base");

		} else {
			model.setMotion("tech1");
		}
	}

	// -----------------------------------------------------------------------
	// 選択されたスクリプトを実行
	// -----------------------------------------------------------------------
	public KMethod runScript() {
		if (selectList.getSelectedItem() != null) {
			root.setUpdatableStageCanvas(true);
			String name = selectList.getSelectedItem().toString();

			KMethod km = (KMethod) kmethodtable.get(name);

			((KGLScript) script).setKGL(model.getScriptModel());
			((AmpedScript) script).setAmpedModel(model);
			model.rot.transform(model.av.set(0, 0, -1));
			model.startScript(script, km, 0);

			return km;

		} else {
			log.setText("スクリプトを選択してください");
		}
		return null;
	}

	// -----------------------------------------------------------------------
	// スクリプト編集画面を立ち上げる
	// -----------------------------------------------------------------------
	public void editScript() {
		switch (editType) {
		case EDIT_JAVASWING:
			editScriptToJava();
			break;
		case EDIT_APPLICATION:
			editScriptToApplication();
			break;
		}
	}

	/**
	 * Only one editor exists at a time; a second request brings it to the front. `tab` records the
	 * tab that opened the editor, so source edited there is not written into another tab's data
	 * after a tab switch.
	 */
	private void editScriptToJava() {
		final int tab = selectTabNo;

		Resource r;
		if (isCombo) {
			r = boxres;
		} else {
			r = scmfile.getResource();
		}
		if (r == null || scmdata == null) {
			log
					.setText("スクリプトファイル(.scm)が読み込まれていません 新しいファイルの場合はセーブしてから行ってください");
			return;
		}

		if (editor != null) {
			editor.toFront();
		} else {
			editor = new ScriptEditor(scriptwindow);
			editor.setScriptList(1);
			editor.setText(scmdata.getScriptSource());
			editor.setResource(r);
			editor.searchMethod(selectList.getSelectedItem());

			// Each deactivation and the final close feed the editor text back through
			// `scriptUpdated`. Closing also stores the window bounds in the properties and clears
			// `editor` after the update, because `scriptUpdated` returns at once when `editor` is
			// null.
			editor.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					synchronized (KWTManager.PAINT_LOCK) {
						if (tab == selectTabNo) {
							scriptUpdated();
						}

						scriptwindow.x = editor.getLocation().x;
						scriptwindow.y = editor.getLocation().y;
						scriptwindow.h = editor.getHeight();
						scriptwindow.w = editor.getWidth();
						if (pr != null) {
							pr.put("rect_x", Integer.toString((int) scriptwindow.x));
							pr.put("rect_y", Integer.toString((int) scriptwindow.y));
							pr.put("rect_w", Integer.toString((int) scriptwindow.w));
							pr.put("rect_h", Integer.toString((int) scriptwindow.h));
							pr.save();
						}
						editor = null;
					}
				}

				public void windowDeactivated(WindowEvent e) {
					synchronized (KWTManager.PAINT_LOCK) {
						if (tab == selectTabNo)
							scriptUpdated();
					}
				}
			});

			editor.show();
		}
	}

	/**
	 * Works on `scripts/<resource path without leading slash and extension>.ssc`, relative to the
	 * working directory. The file, along with any missing parent directories, is created and
	 * seeded with the current source only when it does not exist yet, so an existing file is never
	 * overwritten here.
	 */
	private void editScriptToApplication() {
		Resource r;
		if (isCombo) {
			r = boxres;
		} else {
			r = scmfile.getResource();
		}
		if (r == null) {
			log.setText("編集できません。新しいファイルの場合は一度セーブしてください");
			return;
		}


		String path = r.getPath();
		path = path.substring(1, path.lastIndexOf("."));
		path += ".ssc";
		try {
			File f = new File("scripts/" + path);
			File parentFile = f.getParentFile();
			String parentPath = f.getParent();
			if (!f.exists()) {
				if (!parentFile.exists()) {
					File parent = new File(parentPath);
					parent.mkdirs();
				}
				f.createNewFile();
				String source = scmdata.getScriptSource();
				if (source != null && source.length() > 0)
					exporter.exportSSC(r, source);
			}
			// The `2000` and `XP` checks come before the generic `Windows` check so those systems
			// use `cmd.exe`; on an OS matching none of the names, no program is started.
			String plathome = System.getProperty("os.name");
			if (plathome.indexOf("2000") != -1 || plathome.indexOf("XP") != -1) {
				Runtime.getRuntime().exec("cmd.exe /c start " + f.getPath());
			} else if (plathome.indexOf("Windows") != -1) {
				Runtime.getRuntime().exec(
						"command.exe /c start " + f.getPath());
			} else if (plathome.indexOf("Mac OS X") != -1) {
				Runtime.getRuntime().exec(
						"/usr/bin/open -a XCode " + f.getPath());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The source is always replaced by the trimmed editor text, but `kclass` changes only when the
	 * editor produced a compiled class. The `.ssc` export and the list rebuild happen either way.
	 */
	private void scriptUpdated() {
		if (editor == null) {
			return;
		}
		Resource r;
		if (isCombo) {
			r = boxres;
		} else {
			r = scmfile.getResource();
		}

		// スクリプト更新
		scmdata.setScriptSource(editor.getText().trim());
		KClass kc = editor.getKClass();
		if (kc != null) {
			synchronized (KWTManager.PAINT_LOCK) {
				scmdata.kclass = kc;
				if (r != null) {
					r.setContent(scmdata);
				}

				_flushTechs();
				log.setText("スクリプト更新");
			}
		}
		if (r != null) {
			exporter.exportSSC(r, scmdata.getScriptSource());
		}
		updateList();
	}

	// -----------------------------------------------------------------------
	// コンパイルする(失敗した場合はnullを返す)
	// -----------------------------------------------------------------------
	private KClass compile(String s) {
		if (s.trim().length() == 0) {
			System.out.println("no source...");
			return null;
		}
		KClass kclass = CodeBuilder.compile(s);
		if (kclass != null) {
			System.out.println("compile done.. " + kclass);
			return kclass;
		}
		return null;
	}

	// -----------------------------------------------------------------------
	// ScriptModelDataをセット
	// -----------------------------------------------------------------------
	private void setScriptModelData(ScriptModelData data) {
		scmdata = data;
	}

	// -----------------------------------------------------------------------
	// MethodNameList更新
	// -----------------------------------------------------------------------
	public void updateList() {
		synchronized (KWTManager.PAINT_LOCK) {
			// ----- スクリプトデータがない場合は検索できない
			if (scmdata == null) {
				return;
			}
			scmdata.getModel();
			script = scmdata.getScript();

			selectList.removeAllItems();
			backupNamelist.clear();
			kmethodtable.clear();

			// クラスがコンパイルされていない場合はリストを空のままにする
			KClass kc = scmdata.kclass;
			if (kc == null) {
				return;
			}

			// Each method gets the label `name [ first comment line ] ` when `getScriptComment`
			// finds text; for example, `dash` with comment `"move\nfast"` becomes `"dash [ move ]
			// "`. A comment that begins with a newline is not cut, so it keeps its line breaks.
			for (int i = 0; i < kc.methods.length; i++) {
				String comment = getScriptComment(kc.methods[i].name);
				if (comment != null && comment.indexOf("\n") != -1
						&& comment.indexOf("\n") != 0) {
					comment = comment.substring(0, comment.indexOf("\n"));
				}
				if (comment != null && comment.length() != 0) {
					String namecomment = kc.methods[i].name + " [ " + comment
							+ " ] ";
					selectList.addItem(namecomment);
					backupNamelist.add(namecomment);
					// 選択された項目名からメソッドを引くためにハッシュに入れておく
					kmethodtable.put(namecomment, kc.methods[i]);

				} else {
					selectList.addItem(kc.methods[i].name);
					backupNamelist.add(kc.methods[i].name);
					kmethodtable.put(kc.methods[i].name, kc.methods[i]);
				}
			}
			selectList.revalidate();
			selectList.repaint();
		}
	}

	private void clearMethodList(int No) {
		ScriptListPanel panel = (ScriptListPanel) panelList.get(No);
		panel.removeAllItems();
		panel.revalidate();
	}

	// -----------------------------------------------------------------------
	// TextListener
	// -----------------------------------------------------------------------
	public void textValueChanged(TextEvent e) {
		if (scriptname == e.getSource()) {
			if (scriptname.getText() == "") {
				selectList.removeAllItems();
				for (int l = 0; l < backupNamelist.size(); l++) {
					selectList.addItem(backupNamelist.get(l));
				}
				selectList.revalidate();
				selectList.repaint();

			} else {
				String s = scriptname.getText();
				selectList.removeAllItems();
				for (int l = 0; l < backupNamelist.size(); l++) {
					String name = (String) backupNamelist.get(l);
					if (name.indexOf(s) == 0) {
						selectList.addItem(name);
					}
				}
				selectList.revalidate();
				selectList.repaint();
			}
		}
		e.consume();
	}

	/**
	 * Reports every key event as unhandled.
	 */
	class ScriptListPanel extends BasicListPanel {
		protected boolean processKeyEvent(KeyEvent e) {
			return false;
		}
	}

	/**
	 * Walks the trimmed source one line at a time up to the first line where `analysis` finds the
	 * name followed by `(` and then `)`. It then joins the unbroken run of lines directly above
	 * that contain `//`, each taken from after its first `//` with leading blanks removed, top
	 * line first. For `"// move\n// fast\nvoid dash() {\n..."` this yields `"move\nfast"`. It
	 * returns `""` when the line directly above has no `//`, and null for empty source, a name
	 * that never appears, or a match only on the final line, which has no trailing newline.
	 */
	private String getScriptComment(String scriptname) {
		String comment = "";
		String source = scmdata.getScriptSource().trim();
		String searchWord = "//";

		if (source.length() == 0) {
			return null;
		} else if (source.indexOf(scriptname) == -1) {
			return null;
		}

		int row = 0;
		sourceList.clear();

		while (true) {
			int enter = source.indexOf("\n");
			row++;

			if (enter == -1) {
				return null;
			}

			String worktext = source.substring(0, source.indexOf("\n") + 1);

			if (analysis(scriptname, worktext)) {
				// The line just above the match is trimmed, which drops its newline, so the last
				// comment line joins the one before it without a trailing break.
				String s = sourceList.get(sourceList.size() - 1).toString()
						.trim();
				sourceList.remove(sourceList.size() - 1);
				s = s.substring(0, s.length());
				sourceList.add(s);
				sourceList.add(worktext.substring(0, worktext.length()));

				for (int i = row - 2; i >= 0; i--) {
					String rowtext = sourceList.get(i).toString();
					if (rowtext.indexOf(searchWord) != -1) {
						int search = rowtext.indexOf(searchWord);
						rowtext = rowtext.substring(search + searchWord.length(), rowtext.length());
						rowtext = getReWord(rowtext);// 先頭の空白（全角スペース含む）を削除
						comment = rowtext + comment;

					} else {
						return comment;
					}
				}
				return comment;

			} else {
				sourceList.add(worktext);
				source = source.substring(
						source.indexOf("\n") + 1, source.length());
			}
		}
	}

	/**
	 * Strips only leading tabs, ASCII spaces and the ideographic space, not other whitespace.
	 */
	private String getReWord(String word) {

		int search = 0;
		char[] chars = word.toCharArray();
		String ideographicSpace = "　";
		char[] spaces = ideographicSpace.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\t' || chars[i] == ' ' || chars[i] == spaces[0]) {
				search++;
			} else {
				break;
			}
		}
		String newWord = word.substring(search, word.length());
		
		return newWord;
	}

	/**
	 * Scans from just after the first occurrence of `method`, stopping before the row's last
	 * character (its newline); it needs a `(` and then a later `)`. For example, `"void dash()
	 * {\n"` gives true and `"dash = 1;\n"` gives false. The name is matched as a substring, so
	 * `bigdash(` also counts for `dash`.
	 */
	private boolean analysis(String method, String rowtext) {

		int start = rowtext.indexOf(method);
		String open = "(";
		String close = ")";
		boolean openSeen = false;

		if (start == -1) {
			return false;
		}

		for (int i = start + method.length(); i < rowtext.length() - 1; i++) {
			String ch = rowtext.substring(i, i + 1);
			if (ch.equals(open)) {
				openSeen = true;

			} else if (ch.equals(close) && openSeen) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the previous item's paths from the combo box before replacing the data.
	 */
	public void setItemData(VehicleData data) {
		clearItemTecset();
		itemData = data;
	}

	/**
	 * Adds `/chara/action/<techset>.scm` for each tec not already listed, selecting each as it is
	 * added, so the last new path ends up selected; for example, techset `sword` gives
	 * `/chara/action/sword.scm`. It then opens the selection and shows the equipment tab. If that
	 * tab is already showing, `pushTab` does nothing, and the list comes from the open alone.
	 */
	public void updateItemData() {
		if (itemData != null && itemData.tec != null && itemData.tec.length > 0) {
			for (int i = 0; i < itemData.tec.length; i++) {
				String path = "/chara/action/" + itemData.tec[i].techset
						+ ".scm";
				if (hasSameFilePath(path) == -1) {
					scmbox.addItem(path);
					scmbox.setSelectedItem(path);

				}
			}
			openFileComboBox(scmbox.getSelectedItem());
			pushTab(TAB_EQUIP);

		} else {
			Object obj = scmbox.getSelectedItem();
			if (obj != null) {
				openFileComboBox(obj);
				pushTab(TAB_EQUIP);
			}
		}
	}

	/**
	 * Removes the first matching entry for each of the current item's paths, even if that path was
	 * in the box before the item data was set.
	 */
	private void clearItemTecset() {
		if (itemData != null && itemData.tec != null) {
			for (int i = 0; i < itemData.tec.length; i++) {
				String path = "/chara/action/" + itemData.tec[i].techset
						+ ".scm";
				int index = hasSameFilePath(path);
				if (index != -1) {
					scmbox.removeItemAt(index);
				}
			}
		}
	}

	// アクセサリ用 --------------------------------

	public void setAccessoryData(AccessoryData data) {
		clearAccessoryTecset();
	}

	public void updateAccessoryData() {
	}

	private void clearAccessoryTecset() {

	}
}
