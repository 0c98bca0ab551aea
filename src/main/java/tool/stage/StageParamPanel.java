/*
 * Shows and edits the current stage's player, object and popup entry lists, its stage parameters
 * and its script, inside the stage editor. The constructor lays out fixed-position widgets and
 * registers the panel as listener on all of them; actionPerformed and itemStateChanged then
 * dispatch by event source. Each add or delete changes a list in editor.data and the matching
 * model in editor.scene under KWTManager.PAINT_LOCK, then rebuilds that list view from the data.
 * The script is edited either in a single in-process ScriptEditor window or as a .ssc file opened
 * by an outside application, chosen by the saved edit type, and setProperty must run before the
 * edit-type checkboxes are used. ParamSet rows write straight into editor.data.scm.params.
 */
package tool.stage;

import ga2.data.AmpedStageData;
import ga2.stage.StageScript;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import raldelin.data.ScriptModelData;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.io.Resource;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.scp.KClass;
import raldelin.tool.scp.CodeBuilder;
import raldelin.util.PropertyManager;

import tool.ComponentList;
import tool.ELabel;
import tool.ScriptEditor;
import tool.ScriptFileExporter;

/**
 * ステージのパラメーターパネル。
 */
public class StageParamPanel extends Container {
	/**
	 * Edit-type values; the chosen one is saved as a decimal string under the "editType" property.
	 */
	static final int EDIT_JAVASWING = 0;
	static final int EDIT_APPLICATION = 1;
	AmpedStageEditor editor;
	/**
	 * スクリプトの編集ボタン
	 */
	FlatButton editscript;
	/**
	 * ステージパラメーターの追加ボタン
	 */
	FlatButton addparam;
	/**
	 * ステージパラメーターパネル
	 */
	BasicScrollPane paramspane;
	/**
	 * Holds one ParamSet row per key of editor.data.scm.params, each added with a height of 20.
	 */
	ComponentList paramlist;
	/**
	 * ポップアップパラメーターの追加・削除ボタン
	 */
	FlatButton addpopup, delpopup;
	/**
	 * ポップアップパラメーターリストパネル
	 */
	BasicScrollPane popspane;
	BasicListPanel pops;
	/**
	 * プレイヤーパラメーターの追加・削除ボタン
	 */
	FlatButton addplayer, delplayer;
	/**
	 * プレイヤーパラメーターリストパネル
	 */
	BasicScrollPane playerspane;
	BasicListPanel players;
	/**
	 * オブジェクトパラメーターの追加・削除ボタン
	 */
	FlatButton addobj, delobj;
	/**
	 * オブジェクトパラメーターリストパネル
	 */
	BasicScrollPane objectspane;
	BasicListPanel objects;

	/**
	 * Non-null only while the in-process script window is open; editScriptToJava reuses it and its
	 * windowClosing handler clears it.
	 */
	ScriptEditor sceditor;
	private BasicCheckbox checkJava, checkApp;

	private ScriptFileExporter exporter;
	/**
	 * Starts as the Java editor and is replaced by the saved value once initEditType runs.
	 */
	private int editType = EDIT_JAVASWING;
	/**
	 * Stays null until setProperty; setSelectedEditType and initEditType both dereference it.
	 */
	private PropertyManager pr;
	FlatButton compileButton;
	StageParamPanel(AmpedStageEditor e){
		editor=e;
		exporter = new ScriptFileExporter();
		
		ELabel label=new ELabel("STAGE SCRIPT:");
		label.setRect(12, 8, 100, 20);
		add(label);
		editscript=new FlatButton("EDIT");
		editscript.setRect(144, 2, 100, 18);
		add(editscript);
		
		compileButton = new FlatButton("Load&Compile");
		compileButton.setRect(144, 20, 100, 16);
		add(compileButton);
		
		// java or application
		CheckboxGroup group = new CheckboxGroup();
		checkJava = new BasicCheckbox("Java", group);
		checkJava.addActionListener(this);
		add(checkJava);
		checkApp = new BasicCheckbox("Application", group);
		checkApp.addActionListener(this);
		add(checkApp);
		checkJava.setRect(248, 4, 80, 16);
		checkApp.setRect(248, 20, 80, 16);
		
		label=new ELabel("STAGE PARAM:");
		label.setRect(12, 44, 100, 18);
		add(label);
		addparam=new FlatButton("+");
		addparam.setRect(180, 44, 18, 18);
		add(addparam);
		
		paramspane=new BasicScrollPane(true, false);
		paramspane.setRect(8, 64, 192, 94);
		add(paramspane);
		paramlist=new ComponentList();
		paramspane.setContent(paramlist);
		
		label=new ELabel("POPUP:");
		label.setRect(208, 44, 100, 18);
		add(label);
		addpopup=new FlatButton("+");
		addpopup.setRect(276, 44, 18, 18);
		add(addpopup);
		delpopup=new FlatButton("-");
		delpopup.setRect(296, 44, 18, 18);
		add(delpopup);
		
		popspane=new BasicScrollPane(true, false);
		popspane.setRect(208, 64, 112, 94);
		pops=new BasicListPanel();
		popspane.setContent(pops);
		add(popspane);

		label=new ELabel("PLAYER LIST:");
		label.setRect(8, 168, 100, 18);
		add(label);
		addplayer=new FlatButton("+");
		addplayer.setRect(112, 168, 18, 18);
		add(addplayer);
		delplayer=new FlatButton("-");
		delplayer.setRect(134, 168, 18, 18);
		add(delplayer);
		
		playerspane=new BasicScrollPane(true, false);
		playerspane.setRect(8, 188, 152, 166);
		players=new BasicListPanel();
		playerspane.setContent(players);
		add(playerspane);
		
		label=new ELabel("OBJECT LIST:");
		label.setRect(172, 168, 100, 18);
		add(label);
		addobj=new FlatButton("+");
		addobj.setRect(276, 168, 18, 18);
		add(addobj);
		delobj=new FlatButton("-");
		delobj.setRect(298, 168, 18, 18);
		add(delobj);
		
		objectspane=new BasicScrollPane(true, false);
		objectspane.setRect(172, 188, 152, 166);
		objects=new BasicListPanel();
		objectspane.setContent(objects);
		add(objectspane);
		
		// The panel handles every event itself: list action events move the canvas to an entry,
		// and list item events select it in the editor.
		editscript.addActionListener(this);
		compileButton.addActionListener(this);
		addplayer.addActionListener(this);
		delplayer.addActionListener(this);
		players.addActionListener(this);
		players.addItemListener(this);
		addobj.addActionListener(this);
		delobj.addActionListener(this);
		objects.addActionListener(this);
		objects.addItemListener(this);
		addpopup.addActionListener(this);
		delpopup.addActionListener(this);
		pops.addActionListener(this);
		pops.addItemListener(this);
		addparam.addActionListener(this);
	}
	
	/**
	 * A stored value is parsed as an int; any value other than EDIT_APPLICATION ticks the Java
	 * box.
	 */
	private void initEditType() {
		Object value = pr.get("editType");
		if (value != null) {
			editType = Integer.parseInt(value.toString());
		}
		if (editType == EDIT_APPLICATION) checkApp.setSelected(true);
		else checkJava.setSelected(true);
	}
	/**
	 * Saves at once, so the choice is restored by initEditType on the next setProperty.
	 */
	private void setSelectedEditType(int type) {
		editType = type;
		pr.put("editType", Integer.toString(editType));
		pr.save();
	}
	public void setProperty(PropertyManager p) {
		pr = p;
		initEditType();
	}
	
	/**
	 * Only the two lower lists stretch with the panel height: at height 360 they are 166 tall, at
	 * 460 they are 266.
	 */
	public void updateLayout(){
		super.updateLayout();
		playerspane.setRect(8, 188, 152, 166+bnd.h-360);
		objectspane.setRect(172, 188, 152, 166+bnd.h-360);
	}
	
	/**
	 * Draws the border and a one-pixel separator at y=36 under the script controls before the
	 * children, so the widgets paint on top.
	 */
	public void paint(KWTGraphics g){
		g.setStroke(editor.bstroke,null);
		g.drawRect(0, 0, bnd.w, bnd.h, 2.0f);
		g.setFill(0xbab6abff);
		g.fillRect(0, 36, bnd.w, 1.0f,0);
		
		super.paint(g);
	}
	
	/**
	 * ステージデータから各リストの表示を更新する。
	 *
	 */
	void updateData(){
		updatePlayerList();
		updateObjectList();
		updatePopupList();
		updateParamList();
	}

	/**
	 * プレイヤーリストを更新する。
	 */
	void updatePlayerList(){
		AmpedStageData data=editor.data;
		ArrayList list=data.players;
		players.removeAllItems();
		for(int i=0;i<list.size();i++){
			players.addItem(list.get(i));
		}
		players.revalidate();
	}
	/**
	 * オブジェクトリストを更新する。
	 */
	void updateObjectList(){
		AmpedStageData data=editor.data;
		ArrayList list=data.objs;
		objects.removeAllItems();
		for(int i=0;i<list.size();i++){
			objects.addItem(list.get(i));
		}
		objects.revalidate();
	}
	/**
	 * ポップアップリストを更新する。
	 */
	void updatePopupList(){
		AmpedStageData data=editor.data;
		ArrayList list=data.pops;
		pops.removeAllItems();
		for(int i=0;i<list.size();i++){
			pops.addItem(list.get(i));
		}
		pops.revalidate();
	}
	
	/**
	 * For the three lists the action event centers the canvas on the selected entry, while the +/-
	 * buttons add at the origin or delete the selected index.
	 */
	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		if(src==editscript){
			editScript();
		}
		else if(src==addplayer){
			addPlayer(null);
		}
		else if(src==delplayer){
			delPlayer(players.getSelectedIndex());
		}
		else if(src==players){
			synchronized(KWTManager.PAINT_LOCK){
				moveCanvas((AmpedStageData.Entry)editor.data.players.get(players.getSelectedIndex()));
			}
		}
		else if (src==checkJava) {
			setSelectedEditType(EDIT_JAVASWING);
		}
		else if (src==checkApp) {
			setSelectedEditType(EDIT_APPLICATION);
		}
		else if (src==compileButton) {
			loadSSC();
		}
		else if(src==addobj){
			addObject(null);
		}
		else if(src==delobj){
			delObject(objects.getSelectedIndex());
		}
		else if(src==objects){
			synchronized(KWTManager.PAINT_LOCK){
				moveCanvas((AmpedStageData.Entry)editor.data.objs.get(objects.getSelectedIndex()));
			}
		}
		else if(src==addpopup){
			addPopup(null);
		}
		else if(src==delpopup){
			delPopup(pops.getSelectedIndex());
		}
		else if(src==pops){
			synchronized(KWTManager.PAINT_LOCK){
				moveCanvas((AmpedStageData.Entry)editor.data.pops.get(pops.getSelectedIndex()));
			}
		}
		else if(src==addparam){
			addParam();
		}
	}

	/**
	 * Selection changes select the entry in the editor; for objects, focus also moves to the
	 * property panel's name field so it can be edited at once.
	 */
	public void itemStateChanged(ItemEvent e){
		Object src=e.getSource();
		if(src==players){
			synchronized(KWTManager.PAINT_LOCK){
				selectPlayer(players.getSelectedIndex());
			}
		}
		if(src==objects){
			synchronized(KWTManager.PAINT_LOCK){
				selectObject(objects.getSelectedIndex());
				editor.lp.prop.name.requestFocus();
			}
		}
		if(src==pops){
			synchronized(KWTManager.PAINT_LOCK){
				selectPopup(pops.getSelectedIndex());	
			}
		}
	}
		
	/**
	 * 編集タイプに応じてスクリプトを編集する。
	 */
	void editScript(){
		// Any editType value other than the two constants does nothing.
		switch (editType) {
		case EDIT_JAVASWING:
			editScriptToJava();
			break;
		case EDIT_APPLICATION:
			editScriptToApplication();
			break;
		}
	}
	/*
	 * スクリプトファイルを用意し、外部アプリケーションで開く。
	 */
	private void editScriptToApplication() {
		ScriptModelData data = editor.data.scm;
		
		CodeBuilder.setDefaultClass(StageScript.class);
		String ext = "ssc";
		Resource resource = editor.data.getResource();
		String path = resource.getPath();
		// Drops the first character and the extension of the resource path, so "/stage/s1.stg"
		// becomes "stage/s1" and the file is "scripts/stage/s1.ssc"; a path with no dot throws
		// here and is caught below.
		path = path.substring(1, path.lastIndexOf("."));
		path = path + "." + ext;
		try {
			File file = new File("scripts/"+path);
			File upper = file.getParentFile();
			String fullpath = file.getParent();
			// Only a missing file is created and filled from the current script source, and only
			// when that source is non-empty; an existing file is left as it is, so edits made
			// outside are kept.
			if (!file.exists()) {
				if (!upper.exists()) {
					upper = new File(fullpath);
					upper.mkdirs();
				}
				file.createNewFile();
				String content = data.getScriptSource();
				if ( (content != null) && (content.length() > 0)) {
					exporter.exportSSC(resource, content);
				}
			}
			// open file		
			String os = System.getProperty("os.name");
			// os.name is tested for "2000" or "XP" before the general "Windows" check; on any
			// other system no application is launched.
			if(os.indexOf("2000")!=-1||os.indexOf("XP")!=-1){ // WindowsXP or 2000
				Runtime.getRuntime().exec("cmd.exe /c start "+file.getPath());
			}
			else if(os.indexOf("Windows")!=-1){ // Windows
				Runtime.getRuntime().exec("command.exe /c start "+file.getPath());
			}
			else if(os.indexOf("Mac OS X")!=-1){ //macos10.x
				Runtime.getRuntime().exec("/usr/bin/open "+"-a "+"XCode "+file.getPath());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At most one script window exists; a second EDIT click only brings the open one to the front.
	 */
	void editScriptToJava() {
		if (sceditor != null) {
			sceditor.toFront();
			return ;
		}
		
		ScriptModelData data = editor.data.scm;
		
		// The window bounds and property manager are static members of AmpedStageEditor, so the
		// bounds saved on close are shared by the next window.
		final Rect2D scriptwindow = AmpedStageEditor.scriptwindow;
		final PropertyManager pr = AmpedStageEditor.pr;
		CodeBuilder.setDefaultClass(StageScript.class);
		sceditor = new ScriptEditor(scriptwindow);
		sceditor.setScriptList(0);
		sceditor.setText( data.getScriptSource() );
		sceditor.setResource(editor.file);
		// Closing copies the final text into the stage data, saves the window geometry under the
		// rect_* keys and clears sceditor so the next EDIT opens a new window.
		sceditor.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				synchronized(KWTManager.PAINT_LOCK){
					// スクリプトの最終コピーを残す
					scriptUpdated(sceditor);
					
					// updates window status
					scriptwindow.x = sceditor.getLocation().x;
					scriptwindow.y = sceditor.getLocation().y;
					scriptwindow.h = sceditor.getHeight();
					scriptwindow.w = sceditor.getWidth();
					pr.put("rect_x", Integer.toString((int)scriptwindow.x));
					pr.put("rect_y", Integer.toString((int)scriptwindow.y));
					pr.put("rect_w", Integer.toString((int)scriptwindow.w));
					pr.put("rect_h", Integer.toString((int)scriptwindow.h));
					pr.save();
					
					sceditor = null;
				}
			}
			public void windowDeactivated(WindowEvent e) {
				synchronized(KWTManager.PAINT_LOCK){
					// Every time the window loses focus the text is copied back, keeping
					// editor.data.scm current while the window stays open.
					if(sceditor!=null) scriptUpdated(sceditor);
				}
			}
		});
		
		sceditor.show();
	}
	
	/**
	 * Returns null without compiling when the source is blank or only whitespace, and null when
	 * CodeBuilder.compile returns null.
	 */
	private KClass compile(String ssrc) {
		KClass kclass = null;

		if (ssrc.trim().length() == 0) {
			System.out.println("no source...");
			return null;
		}
		kclass = CodeBuilder.compile(ssrc);
		if (kclass!=null) {
			System.out.println("compile done.. "+kclass);
		}
		else { // compile error
			return null;
		}
		return kclass;
	}

	/**
	 * Reads the .ssc file through the exporter, replaces the stage script source and recompiles;
	 * data.kclass becomes null when compiling fails or the source is blank, and is left unchanged
	 * when no file content is returned.
	 */
	private void loadSSC() {
		System.out.println("----- load & compile -----");
		ScriptModelData data = editor.data.scm;
		Resource resource = editor.data.getResource();
		String content = exporter.loadSSC(resource);
		// The path is rebuilt only for the log line, with the same derivation as
		// editScriptToApplication.
		String path = resource.getPath();
		path = path.substring(1, path.lastIndexOf("."));
		path = path + "." + "ssc";
		System.out.println("source path = "+path);
		
		if (content != null) {
			data.setScriptSource(content);
			data.kclass = compile(content);
		}
		else {
			System.out.println("no source ...");
		}
	}
	
	/**
	 * The text is trimmed before storing, and kclass is replaced only when the editor holds a
	 * compiled class, so a failed compile keeps the previous class.
	 */
	void scriptUpdated(ScriptEditor sceditor){
		if(editor==null) return;
		ScriptModelData data = editor.data.scm;
		data.setScriptSource(sceditor.getText().trim());
		if(sceditor.getKClass() != null) {
			data.kclass = sceditor.getKClass();
		}
	}

	// PLAYER SECTION

	void addPlayer(Vector3D loc){
		// A null location means the origin; the name uses the count before the add, so with two
		// players the new one is "PLAYER2".
		if(loc==null) loc=new Vector3D();
		synchronized(KWTManager.PAINT_LOCK){
			AmpedStageData data=editor.data;
			AmpedStageData.Entry ent=new AmpedStageData.Entry();
			ent.loc.set(loc);
			ent.name="PLAYER"+data.players.size();
			ent.group="";
			data.players.add( ent );
			// The scene model makes the entry visible in the 3D view; the list is then rebuilt and
			// the new last row is selected in both the list and the editor.
			KGLScriptModel kgl=editor.createPlayerKGL(ent);
			editor.scene.add(kgl);
			updatePlayerList();
			players.setSelectedIndex(data.players.size()-1);
			selectPlayer(data.players.size()-1);
			repaint();
		}
	}
	void delPlayer( int index ){
		synchronized(KWTManager.PAINT_LOCK){
			AmpedStageData data=editor.data;
			// An out-of-range index, including -1 when nothing is selected, leaves everything
			// unchanged.
			if(index<0||index>=data.players.size())return;
			AmpedStageData.Entry ent=(AmpedStageData.Entry)data.players.remove(index);
			KGLScriptModel kgl=editor.getKGL(ent);
			// The scene model is removed only if the editor finds one for the entry.
			if(kgl!=null) editor.scene.remove(kgl);
			updatePlayerList();
		}
	}
	void selectPlayer( int index ){
		AmpedStageData.Entry ent=(AmpedStageData.Entry)editor.data.players.get(index);
		editor.select(ent);
	}

	// OBJECT SECTION
	
	void addObject(Vector3D loc){
		if(loc==null) loc=new Vector3D();
		synchronized(KWTManager.PAINT_LOCK){
			AmpedStageData data=editor.data;
			AmpedStageData.Entry ent=new AmpedStageData.Entry();
			ent.loc.set(loc);
			// Named from the count before the add, so with three objects the new one is "OBJ3".
			ent.name="OBJ"+data.objs.size();
			ent.group="";
			data.objs.add( ent );
			KGLScriptModel kgl=editor.createObjectKGL(ent);
			editor.scene.add(kgl);
			updateObjectList();
			objects.setSelectedIndex(data.objs.size()-1);
			selectObject(data.objs.size()-1);
			repaint();
		}
	}
	void delObject( int index ){
		synchronized(KWTManager.PAINT_LOCK){
			AmpedStageData data=editor.data;
			if(index<0||index>=data.objs.size())return;
			AmpedStageData.Entry ent=(AmpedStageData.Entry)data.objs.remove(index);
			KGLScriptModel kgl=editor.getKGL(ent);
			if(kgl!=null) editor.scene.remove(kgl);
			updateObjectList();
			// After a deletion the last remaining row is selected.
			objects.setSelectedIndex(data.objs.size()-1);
			repaint();
		}
	}
	void selectObject( int index ){
		AmpedStageData.Entry ent=(AmpedStageData.Entry)editor.data.objs.get(index);
		editor.select(ent);
	}

	// POPUP SECTION

	void addPopup(Vector3D loc){
		if(loc==null) loc=new Vector3D();
		synchronized(KWTManager.PAINT_LOCK){
			AmpedStageData data=editor.data;
			AmpedStageData.Entry ent=new AmpedStageData.Entry();
			ent.loc.set(loc);
			// Popup entries start with an empty name, unlike players and objects.
			ent.name="";
			ent.group="";
			data.pops.add( ent );
			KGLScriptModel kgl=editor.createPopupKGL(ent);
			editor.scene.add(kgl);
			updatePopupList();
			pops.setSelectedIndex(data.pops.size()-1);
			selectPopup(data.pops.size()-1);
			repaint();
		}
	}
	void delPopup( int index ){
		synchronized(KWTManager.PAINT_LOCK){
			AmpedStageData data=editor.data;
			// An out-of-range index is ignored here as well.
			if(index<0||index>=data.pops.size())return;
			AmpedStageData.Entry ent=(AmpedStageData.Entry)data.pops.remove(index);
			KGLScriptModel kgl=editor.getKGL(ent);
			if(kgl!=null) editor.scene.remove(kgl);
			updatePopupList();
			pops.setSelectedIndex(data.pops.size()-1);
			repaint();
		}
	}
	void selectPopup( int index ){
		AmpedStageData.Entry ent=(AmpedStageData.Entry)editor.data.pops.get(index);
		editor.select(ent);
	}

	/**
	 * キャンバスの表示位置をエントリーの位置に移動させる。
	 * @param entry エントリー
	 */
	void moveCanvas(AmpedStageData.Entry entry){
		// Moves the camera by the negated x and y of the entry and zeroes z, so an entry at
		// (10,5,3) gives a translation of (-10,-5,0).
		StageCanvas.Canvas c=editor.lp.canvas.canvas;
		Vector3D v=new Vector3D(entry.loc);
		c.ctrns.set(-v.x,-v.y,0);
		c.updateCamera();
		c.repaint();
	}
	
	// PARAM LIST SECTION
	
	void updateParamList(){
		// Rows are rebuilt in the Hashtable's iteration order, not in the order the keys were
		// added.
		paramlist.clear();
		Hashtable table=editor.data.scm.params;
		Iterator iterator=table.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry ent=(Map.Entry)iterator.next();
			ParamSet set=new ParamSet();
			set.set((String)ent.getKey(), (String)ent.getValue());
			paramlist.addList(set,20);
		}
		paramlist.updateLayout();
		paramlist.revalidate();
	}
	/**
	 * ステージパラメーターを新しく追加する。パラメーター名は、他と重複しない文字列が生成される。
	 *
	 */
	void addParam(){
		synchronized(KWTManager.PAINT_LOCK){
			ParamSet set=new ParamSet();
			// Gets a key not yet in the table, so a second add yields "param1" when "param"
			// exists.
			String s=paramname("param");
			set.set(s,"");
			editor.data.scm.params.put(s,"");
			paramlist.addList(set,20);
			paramlist.revalidate();
		}
	}
	/**
	 * ステージパラメーターを削除する。
	 * @param params 削除するパラメーター
	 */
	void removeParam(ParamSet params){
		// Removes the key the row last stored (_name), which can differ from the text typed but
		// not yet confirmed.
		synchronized(KWTManager.PAINT_LOCK){
			paramlist.remove(params);
			editor.data.scm.params.remove(params._name);
			paramlist.updateLayout();
			paramlist.revalidate();
		}
	}
	/**
	 * ステージパラメーターの名前候補を生成する。
	 * @param n ステージパラメーター名候補の基準となる文字列。
	 */
	String paramname(String n){
		// Returns n if it is free, otherwise appends 1, 2, … until a free key is found: with
		// "param" and "param1" taken, the result is "param2".
		int value=0;
		Hashtable table=editor.data.scm.params;
		if(table.get(n)==null){
			return n;
		}
		while(table.get(n+(++value))!=null){
		}
		return n+value;
	}
	/**
	 * One editable row: key field, value field and delete button, each applied to the table when
	 * its action event fires.
	 */
	class ParamSet extends Container{
		BasicTextField name=new BasicTextField();
		BasicTextField val;
		BasicButton del;
		/**
		 * The key under which this row's value is stored in the table.
		 */
		String _name;
		ParamSet(){
			name.setRect(4, 0, 68, 18 );
			add(name);
			val=new BasicTextField();
			val.setRect(76, 0, 68, 18 );
			add(val);
			del=new BasicButton("-");
			del.setRect(152, 0, 20, 18 );
			add(del);
			name.addActionListener(this);
			val.addActionListener(this);
			del.addActionListener(this);
			this.setRect(0,0,240,20);
		}
		void set(String n,String s){
			_name=n;
			name.setText(n);
			val.setText(s);
		}
		public void actionPerformed(ActionEvent e){
			Object src=e.getSource();
			Hashtable params=	editor.data.scm.params;
			// An empty name is ignored; the old key is removed before a new one is picked, so
			// re-entering the same name keeps it, while a name held by another row gets a suffix
			// ("speed" becomes "speed1") that the field does not show.
			if(src==name&&name.getText().length()>0){
				params.remove(_name);
				// 変更後のキーを保持し、以降の削除・改名に使う
				_name=paramname(name.getText());
				params.put(_name,val.getText());
			}
			else if(src==val){
				// A value change is stored under the row's current key.
				params.put(_name,val.getText());
			}
			else if(src==del){
				removeParam(this);
			}
		}
	}
}
