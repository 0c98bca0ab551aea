/*
 * Runs a desktop editor for ScriptModelData: a 3D canvas shows the model named as the default
 * view, side tabs edit its bounding box, background, parts, script methods and named parameters,
 * and a key-frame bar jumps the model to a chosen frame. ScriptModelEditor reads window and
 * file-history settings from a PropertyManager, builds one Panel in createRoot, and hands file
 * opens and drops to it. Panel owns the current data, and setData and loadView push it into the
 * canvas model and the side panels while holding KWTManager.PAINT_LOCK. Parameter edits and file
 * loads take serialized snapshots into an undo list that Ctrl+Z and Ctrl+Y walk. Saving writes the
 * data through an archive dialog and exports its script source as a companion file.
 */
package tool.scm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import raldelin.app.Console;
import raldelin.data.BladeData;
import raldelin.data.KGLGenerationData;
import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KeyStroke;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Menu;
import raldelin.kwt.MenuItem;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicMenuBar;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.scp.KClass;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;
import raldelin.scp.RaldelinScript;
import raldelin.tool.scp.CodeBuilder;
import raldelin.util.PropertyManager;
import raldelin.util.ResourceManager;
import raldelin.util.SoundManager;

import tool.ColorButton2;
import tool.DragField;
import tool.ELabel;
import tool.KWTApp;
import tool.ResourceField;
import tool.ScriptEditor;
import tool.ScriptFileExporter;
import tool.effect.EffectEditor;
import tool.motion.KeyFrameBar;
import tool.motion.KeyFrameMaster;

/**
 * Application shell around a single Panel: it supplies window title and size to KWTApp, parses the
 * command line, restores saved settings and forwards open requests to the panel.
 */
public class ScriptModelEditor extends KWTApp implements ScriptModelEditorConstants{
	/**
	 * ScriptModelDataの作成を行うエディタ。
	 **/
	
	public static Resource res;
	
	public ScriptModelEditor(){
		kxrgs = true;
	}
	
	protected String getTitle(){
		return "ScriptModel Editor";
	}
	protected int getWidth(){
		return 700;
	}
	protected int getHeight(){
		return 500;
	}
	protected boolean isResizable(){
		return true;
	}
	/**
	 * Installs a PropertyManager as the shared manager, then restores the script editor window
	 * bounds from it. The bounds are written back by the editor's window-closing handler in
	 * ScriptPanel.
	 */
	public void init(){
		pr = PropertyManager.create("ScriptModelEditor");
		PropertyManager.setManager(pr);
		SoundManager.init();
		// Property keys and fallback values pair up by index, so a missing rect_w falls back to
		// 400 while the other three keep their saved values.
		String []rect = {"rect_x","rect_y","rect_w","rect_h"};
		int [] setrect ={100,100,400,520};
		for(int i=0;i<4;i++){
			String str = pr.getString(rect[i]);
			if(str != null){
				// Integer.parseInt throws NumberFormatException on a saved value that is not a
				// whole number, which would abort init.
				setrect[i] = Integer.parseInt(str);
			}
		}
		scriptwindow = new Rect2D();
		scriptwindow.x = setrect[0];
		scriptwindow.y = setrect[1];
		scriptwindow.w = setrect[2];
		scriptwindow.h = setrect[3];
	}
	String toload;
	/**
	 * Scans for "-f" followed by a path. The loop stops one short of the end, so a trailing "-f"
	 * with no value is ignored, and when "-f" appears more than once the last one wins.
	 */
	protected boolean arguments(String args[]){
		for(int l=0;l<args.length-1;l++){
			if(args[l].equals("-f")) toload = args[l+1];
		}
		return true;
	}
	public Panel panel;

	public Container createRoot(){
		// The panel is built first, because the load below and every later open go through its
		// fields.
		panel = new Panel(new ScriptModelData(KWTApp.res.getRoot()));
		if(toload != null){
			try{
				// Only the suffix decides the branch: a path ending in "scm" is read as
				// ScriptModelData, and any other path is offered to loadView as a model to
				// display.
				if(toload.endsWith("scm")){
					panel.file.setText(toload);
					panel.setData((ScriptModelData)ResourceManager.getResource(toload).getContent());
				}else{
					panel.loadView(ResourceManager.getResource(toload));
				}
				// Fitting happens after loading so the camera framing uses the newly shown model;
				// any failure in the block is only printed and the empty panel is still returned.
				panel.kc.fit();
			}catch(Exception e){e.printStackTrace();}
		}
		// Turns on drag-and-drop for the console, so files dropped there can reach openDropFile.
		Console.getConsole().enableDrop(true);
		return panel;
	}

	/**
	 * Replaces the scene before loading so nothing from the previous file stays on the canvas. A
	 * resource whose content is not ScriptModelData leaves the current data in place and only
	 * prints a message.
	 */
	public void openFile(Resource r){
		synchronized(KWTManager.PAINT_LOCK){
			panel.kc.clearScene();
			panel.kc.createScene();
			try{
				panel.setData((ScriptModelData)r.getContent());	
				panel.file.setText(r.getPath());
			}catch(ClassCastException ex){
				System.out.println("この形式のファイルは開けません");
			}
			// A snapshot is taken even when the cast fails, so the undo list gets an entry for the
			// unchanged state.
			panel.updateUndoBuffer();
		}
	}
	
	/**
	 * Used for data that is already in memory rather than read from a Resource. The caller
	 * supplies the path shown in the file field.
	 */
	public void openDropFile(ScriptModelData scmdata, String path){
		synchronized(KWTManager.PAINT_LOCK){
			panel.kc.clearScene();
			panel.kc.createScene();
			// Opens the resource named by defaultview and stores it in ref before setData, which
			// loads its view through getViewRef.
			scmdata.ref = Resource.open(scmdata.defaultview);
			panel.setData(scmdata);
			panel.file.setText(path);
			panel.updateUndoBuffer();
		}
	}
	
	EffectEditor.RootPanel eff_root;
	/**
	 * Passes the effect editor's root on to the parameter editor panel, so panel must already
	 * exist when this is called.
	 */
	public void setEffectEditorRoot(EffectEditor.RootPanel root){
		eff_root = root;
		panel.viewpanel.params.param.setEffectEditorRoot(root);
	}

	public static PropertyManager pr;
	
	static Resource exportarc;
	/**
	 * Shared by init, which fills it from properties, and by ScriptPanel, which opens its editor
	 * window with it and saves it back when that window closes.
	 */
	static Rect2D scriptwindow;
	/**
	 * Main editor container. It owns the ScriptModelData being edited, the canvas, the tool and
	 * view tab panels, the key-frame bar, the file-history menu and the undo list.
	 */
	static class Panel extends Container implements GLConstants, ActionListener,DropTarget{
		ScriptModelCanvas kc;
		ResourceField file;
		FlatButton save;
		FlatButton clear;
		FlatButton reload;
		ScriptModelData data;
		KeyFrameBar framebar;
		ToolPanel toolpanel;
		ViewSettingPanel viewpanel;
		BasicButton btn_chagetype;
		BasicMenuBar editormenu;
		
		/**
		 * Number of valid entries at the start of historyFileName; updateFileHistory keeps it at
		 * five or below.
		 */
		int filecount;
		String [] historyFileName = new String[5];
		Menu filemenu,scriptmenu;
		/**
		 * Shortcut key codes used when setNewFileMenuItem rebuilds the history items; index i
		 * belongs to historyFileName[i].
		 */
		int[] historyKeycode = {48,49,50,51,52};
		/**
		 * Set while Ctrl is held, from keyPressed until keyReleased, so Y and Z only act as redo
		 * and undo during that time.
		 */
		boolean b_ctrl = false;
		/**
		 * Serialized snapshots, newest at index 0. Each entry is a byte array holding the model
		 * data followed by the selected parameter value.
		 */
		private  List undoBufferList = new ArrayList ();
		/**
		 * Index in undoBufferList of the snapshot now shown. Zero means the newest state, and
		 * entries before the pointer are states that can be redone.
		 */
		private  int  undoPointer;
		private  int  undoBufferSize = 100;
		/**
		 * Selects how ScriptPanel edits scripts: 0 opens the built-in ScriptEditor and 1 opens the
		 * .ssc file in an external application. The value is kept in the properties under
		 * editType.
		 */
		private int editType = 0;

		/**
		 * The canvas is created and added before the tool panels because BoundsPanel's constructor
		 * already calls kc.setBounds. Sizes set here are starting values, and updateLayout
		 * replaces them once the container has its real bounds.
		 */
		Panel(ScriptModelData d){
			data = new ScriptModelData();
			setRect(0,0,800,600);
			kc = makeCanvas();
			kc.setRoot(this);
			kc.setRect(8,56,360,270);
			add(kc);
			addKeyListener(kc);

			ELabel l0 = new ELabel("FILE");
			l0.setRect(16,36,160,16);
			add(l0);

			file = new ResourceField(ResourceManager.getRoot(),1);
			file.setRect(80,36,184,16);
			add(file);

			save = new FlatButton("SAVE");
			save.setRect(272,36,88,16);
			add(save);

			reload = new FlatButton("RELOAD");
			reload.setRect(292,66,68,16);
			add(reload);

			
			clear = new FlatButton("CLEAR");
			clear.setRect(292,86,68,16);
			add(clear);
			
			toolpanel = new ToolPanel();
			add(toolpanel);
			
			viewpanel = new ViewSettingPanel();
			add(viewpanel);

			SCMFrameModel scmframemodel = new SCMFrameModel();
			framebar = new KeyFrameBar(scmframemodel);
			framebar.setRect(8,570,780,18);
			add(framebar);
			framebar.addActionListener(this);

			file.addActionListener(this);
			save.addActionListener(this);
			clear.addActionListener(this);
			reload.addActionListener(this);
			
			fileBackground = new DrawingFigure();
			fileBackground.setDrawingObject(new Rectangle(8,28,360,32,2));
			fileBackground.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
			fileBackground.setFill(CosmicStyle.gray3fill);
			
			// isSimpleEditor is static and read only here, so setSimpleEditor must run before the
			// Panel is built for the menu bar to change.
			if(isSimpleEditor){
				editormenu = new BasicMenuBar();
				createScriptEditorMenu();
			}
			
			exporter = new ScriptModelDataExporter(this);
			sscFileExport = new ScriptFileExporter();
			setDropTarget(this);
			addDropTargetListener(this);
			addKeyListener(this);
			
			// Makes KGLScript the default class for CodeBuilder compiles; loadSSC sets it again
			// before each compile.
			CodeBuilder.setDefaultClass(KGLScript.class);
		}
				
		/**
		 * Every key event is consumed after the check, so keys that reach this listener go no
		 * further.
		 */
		public void keyPressed(KeyEvent e){
			int key = e.getKeyCode();
			switch(key){
				// Ctrl
				case 17:
					b_ctrl = true;
					break;
				// Ctrl+Y
				case 89:
					if(b_ctrl) processRedo();
				break;
				// Ctrl+Z
				case 90:
					if(b_ctrl) processUndo();
				break;
			}
			e.consume();
		}
		public void keyReleased(KeyEvent e){
			int key = e.getKeyCode();
			switch(key){
				case 17:
					b_ctrl = false;
					break;
			}
			e.consume();
		}
		
		ScriptModelCanvas makeCanvas(){
			return new ScriptModelCanvas();
		}
		
		ELabel l1,l2,l3,l4;
		/**
		 * Fills the whole panel, draws the file-row backdrop, and only then paints the children,
		 * so the fill and backdrop stay behind them.
		 */
		public void paint(KWTGraphics g){
			g.setFill(0x555555FF);
			g.fillRect(0,0,bnd.w,bnd.h,0);
			fileBackground.paint(g);
			super.paint(g);
		}
		/**
		 * Below 700 px of width the canvas takes nearly the whole width and both side panels are
		 * hidden; otherwise 330 px on the right are left for the side panels.
		 */
		public void updateLayout(){
			if(kc != null){
				if(bnd.w<700) kc.setRect(8,76,bnd.w-30,bnd.h-120);
				else kc.setRect(8,76,bnd.w-330,bnd.h-120);
				// The canvas's visible rect is widened by 18 and made 56 taller, and its width is
				// used as the left edge of the side panels.
				Rect2D r = kc.getVisibleRect();
				r.w+=18;
				r.h+=56;
				if(bnd.w<700){
					toolpanel.setVisible(false);
					viewpanel.setVisible(false);
				}else{
					// When the window is at least 700 wide but under 490 high, only the view panel
					// is hidden; the tool panel keeps whatever visibility and position it already
					// had.
					if(bnd.h < 490){
						viewpanel.setVisible(false);
					}else{
						toolpanel.setVisible(true);
						viewpanel.setVisible(true);
						toolpanel.setRect(r.w,40,bnd.w-r.w-8,100);
						viewpanel.setRect(r.w,155,bnd.w-r.w-8,bnd.h-205);
					}
				}
				// The key-frame bar sits just under the canvas when there is room; otherwise it is
				// pinned 27 px above the bottom edge.
				if(r.h+244<bnd.h-27)framebar.setRect(8,r.h+294,bnd.w-16,18);
				else framebar.setRect(8,bnd.h-27,bnd.w-16,18);
				if(isSimpleEditor)editormenu.setRect(0,0,bnd.w,20);
			}
		}
		public void updateMatrix(){
			super.updateMatrix();
			if(kc != null) kc.updateMatrix();
		}
		/**
		 * Events are sorted by source object. Menu events come from filemenu and scriptmenu, which
		 * only exist when the simple editor menu was built.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == save){
				saveData();
				String str = file.getText();
				// After saving, the event's argument is replaced with "open_resource" followed by
				// the file field's path.
				e.setArgument("open_resource"+str);
			}else if(e.getSource() == framebar){
				// Passing the same frame as start and end shows the single pose at that frame
				// rather than playing a range.
				kc.model.startAnimation(framebar.getFrame(),framebar.getFrame(),5.0f,false);
				kc.repaint();
			} else if(e.getSource() == file){
				openFile();
				String str = file.getText();
				e.setArgument("open_resource"+str);
			}	else if(e.getSource()==clear){
				// Clearing installs a fresh ScriptModelData. Its defaultview is passed on to
				// loadView as the view to load.
				setData(new ScriptModelData());
			}else if(e.getSource()==reload){
				reload();
			}else if(e.getSource() == filemenu){
				processFileMenu(e);
			}else if(e.getSource() == scriptmenu){
				processScriptMenu(e);
			}
		}
		/**
		 * Loads whatever resource the file field now names. Reached from the field's own action
		 * and from openFileHistory.
		 */
		private void openFile(){
			synchronized(KWTManager.PAINT_LOCK){
				kc.clearScene();
				kc.createScene();
				try{
					setData((ScriptModelData)file.getResource().getContent());
				}catch(ClassCastException ex){
					System.out.println("この形式のファイルは開けません");
				}
				updateUndoBuffer();
			}
		}
			
		/**
		 * Reads the file field's resource again and rebuilds the scene. Unlike openFile, it takes
		 * no undo snapshot.
		 */
		private void reload(){
			if(file.getResource() == null) return;
			synchronized(KWTManager.PAINT_LOCK){
				kc.clearScene();
				kc.createScene();
				setData((ScriptModelData)file.getResource().getContent());
			}
		}
			
		/**
		 * Drops the model from the canvas and clears the default-view field, the parts list, the
		 * part selection and the stored defaultview path.
		 */
		private void clearDefaultView(){
			viewpanel.view.setText("");
			kc.selected = -1;
			viewpanel.view.removeListAllItems();
			data.defaultview = "";
			kc.model.setModel(null);
			kc.repaint();
		}
			

		public void dragEnter(DropTargetEvent e) {}
		public void dragOver(DropTargetEvent e) {}
		public void dragExit(DropTargetEvent e) {}
		ScriptModelDataExporter exporter;
		ScriptFileExporter sscFileExport;
		/**
		 * Only the first file of a drop is used, and only when it lies under the "resource" folder
		 * of the working directory; other drops are ignored.
		 */
		public void drop(DropTargetEvent e) {
			if(e.getData() instanceof File []){
				File f = ((File[])e.getData())[0];
				String path = f.getAbsolutePath();
				// The comparison is case-insensitive because both sides are lowercased.
				String resdir = new File("resource").getAbsolutePath().toLowerCase();
				if(path.toLowerCase().startsWith(resdir)){
					// Strips the folder prefix and turns backslashes into slashes. For example
					// C:\work\resource\model\a.kgl with the folder C:\work\resource becomes
					// /model/a.kgl, which is then looked up under the resource root.
					path = path.substring(resdir.length());
					path = path.replace('\\','/');
					Resource r = KWTApp.res.getRoot().getResource(path);
					if(r !=  null){
						dropResource(r);
					}
				}
			}
		}
		/**
		 * The two checks are independent: a resource holding ScriptModelData is loaded as data,
		 * and any resource that KGLModel can build a model from also becomes the default view.
		 */
		public void dropResource(Resource r){
			if(r.getContent() instanceof ScriptModelData){
				synchronized(KWTManager.PAINT_LOCK){
					setData((ScriptModelData)r.getContent());
					file.setText(r.getPath());
				}
			}
			
			KGLModel mdl = KGLModel.fromResource(r);
			if(mdl != null){
				loadView(r);
				viewpanel.view.setText(r.getPath());
			}
		}
		public void dropActionChanged(DropTargetEvent e) {}

		String getSaveMessage(){
			return "SAVE SCRIPT-MODEL";
		}
		String getBranch(){
			return ".scm";
		}
		/**
		 * Opens a save dialog that starts at the current file's folder and name. Cancelling, shown
		 * by a null folder or file name, returns before anything is written.
		 */
		public void saveData(){
			ArchiveDialog dialog = new BasicArchiveDialog(getSaveMessage(),KWTApp.res.getRoot(),0);
			dialog.setBranch(getBranch());
			if(file.getResource() != null) {
				dialog.setDir(file.getResource());
				dialog.setFile(file.getResource().getName());
			}
			dialog.show((Container)getRootContainer(),null);
			if(dialog.getSelectedDir() == null)return;
			if(dialog.getSelectedFile() == null)return;
			// The file field is updated before writing, so the script export below uses the newly
			// chosen path.
			file.setText(dialog.getSelectedDir().getPath()+"/"+dialog.getSelectedFile());
			file.updateLayout();
			try{
				dialog.saveResource(data);
				// The script source is exported as a companion file named from the saved path. Any
				// exception is printed, and the file field keeps the new path.
				sscFileExport.exportSSC(file.getText(),data.getScriptSource());
			}catch(Exception ioe){
				ioe.printStackTrace();
			}
		}
		/**
		 * Makes d the edited data and pushes it into every view: bounds fields, canvas model,
		 * parts list, script list and parameter list. A null argument is ignored.
		 */
		public void setData(ScriptModelData d){
			if(d == null) return;
			synchronized(KWTManager.PAINT_LOCK){
				data = d;
				toolpanel.setBoundingBoxBounds(d.bounds);
				// Removes the old model first, so a failed loadView leaves an empty canvas instead
				// of the previous file's model.
				kc.model.setModel(null);
				kc.model.data = d;
				viewpanel.view.removeListAllItems();
				viewpanel.view.setText(d.defaultview);
				// loadView also clears the part selection, rebuilds the parts list and writes
				// defaultview back into data.
				loadView(d.getViewRef());
				viewpanel.scripts.updateList();
				// Deselects the parameter before rebuilding the list, and clears kc.param, so no
				// value from the previous file stays selected.
				viewpanel.params.paramlist.setSelectedIndex(-1);
				viewpanel.params.updateList();
				kc.param = null;
			}
		}
		public void setDefaultView(Resource r){
			loadView(r);
		}
		/**
		 * Reads the saved history first, because the history items are added from historyFileName
		 * and filecount.
		 */
		private void createScriptEditorMenu(){
			initProperty();
			filemenu = new Menu("FILE");
			filemenu.addItem(new MenuItem("OPEN",KeyStroke.getCommandKeyStroke(79)));
			filemenu.addSeparator();
			filemenu.addItem(new MenuItem("SAVE",KeyStroke.getCommandKeyStroke(83,2)));
			filemenu.addSeparator();
			int[] keycode = {49,50,51,52,53};
			for(int i=0;i<filecount;i++){
				if(historyFileName[i]!=null)filemenu.addItem(new MenuItem(historyFileName[i],KeyStroke.getCommandKeyStroke(keycode[i])));
			}
			filemenu.addSeparator();
			filemenu.addItem(new MenuItem("QUIT",KeyStroke.getCommandKeyStroke(81)));
			filemenu.addActionListener(this);
			editormenu.addItem(filemenu);
			add(editormenu);
			addKeyListener(editormenu);
		}
			
		/**
		 * Without a saved fileCount the history stays empty. Otherwise entries fileName0 up to
		 * fileName(count-1) are read into the array.
		 */
		private void initProperty(){
			String strcount = pr.getString("fileCount");
			if(strcount == null) return;
			else{
				filecount = Integer.parseInt(strcount);
				for(int i = 0;i<filecount;i++){
					historyFileName[i] = pr.getString("fileName"+i);
				}
			}
		}
			
		/**
		 * Menu items are told apart by their label. Any label other than OPEN and SAVE is treated
		 * as a history path.
		 */
		private void processFileMenu(ActionEvent e){
			MenuItem item = (MenuItem)e.getArgument();
			String s = item.getLabel();
			if(s.equals("OPEN")){
				// OPEN is not handled here: the event is reposted to the KWT event queue with
				// argument "open".
				e.setArgument("open");
				KWTManager.getEventQueue().postEvent(e);
			}else if(s.equals("SAVE")){
				this.saveData();
			}else{
				openFileHistory(s);
			}
		}
		private void processScriptMenu(ActionEvent e){
			
		}
		/**
		 * Accepts s only if it matches a listed entry. If the path has no resource, the field gets
		 * its previous text back and nothing is loaded.
		 */
		private void openFileHistory(String s){
			String name= null;
			for(int i = 0;i<filecount;i++){
				if(s.equals(historyFileName[i]))name  = historyFileName[i];
			}
			if(name == null)return;
			String nowname = file.getText();
			file.setText(name);
			if(file.getResource() == null){
				System.out.println(name+"  が存在しないか無効なファイルです");
				file.setText(nowname);
				return;
			}
			openFile();
		}
			
		/**
		 * Moves name to the front of the five-slot history. If name is already listed, only the
		 * entries before it shift down one place, covering its old slot so it appears once.
		 * Otherwise the listed entries shift down, so with all five slots in use the
		 * oldest name falls off. Saved entries stop at the first null slot, and then the count and
		 * the menu are refreshed.
		 */
		private void updateFileHistory(String name){
			// The clone keeps the old order, because the loops below write into historyFileName
			// while still reading earlier entries.
			Object history = historyFileName.clone();
			String[] fileFistory = new String[5];
			int listno = -1;
			if(history instanceof String[])fileFistory = (String[])history;

			// listno is the slot where name is already listed, or -1 when it is new.
			for(int i = 0;i<filecount;i++){
				if(name.equals(historyFileName[i])){
					listno = i;
					break;
				}
			}
			if(listno == -1){
				// New name example: with [A,B,C] and filecount 3, A, B and C move to slots 1 to 3
				// and D goes to slot 0, giving [D,A,B,C] with a count of 4. The i+1 bound stops a
				// fifth entry from being shifted past the array.
				for(int i=0;i<filecount && i+1<historyFileName.length;i++){
					historyFileName[i+1] = fileFistory[i];
				}
			}else{
				// Existing name example: with [A,B,C] and name B, listno is 1, so only A moves to
				// slot 1 and the result is [B,A,C].
				for(int i=0;i<listno;i++){
					historyFileName[i+1] = fileFistory[i];
				}
			}
			historyFileName[0] = name;
			// The count grows only for a new name and stops at five.
			if(listno == -1 && filecount < 5) filecount++;
			for(int i=0;i<historyFileName.length;i++){
				// Entries are saved up to the first empty slot, and the count is saved separately,
				// so the properties match what initProperty reads back.
				if(historyFileName[i] == null)break;
				pr.put("fileName"+i,historyFileName[i]);
			}
			String count = Integer.toString(filecount);
			pr.put("fileCount",count);
			pr.save();
			setNewFileMenuItem();		
		}
		
		/**
		 * Rebuilds the file menu from scratch with OPEN, SAVE, the current history entries and
		 * QUIT, so the menu shows the reordered history.
		 */
		private void setNewFileMenuItem(){
			filemenu.removeAllItems();
			filemenu.addItem(new MenuItem("OPEN",KeyStroke.getCommandKeyStroke(79)));
			filemenu.addSeparator();
			filemenu.addItem(new MenuItem("SAVE",KeyStroke.getCommandKeyStroke(83)));
			filemenu.addSeparator();
			for(int i=0;i<filecount;i++){
				if(historyFileName[i]!=null)filemenu.addItem(new MenuItem(historyFileName[i],KeyStroke.getCommandKeyStroke(historyKeycode[i])));
			}
			filemenu.addSeparator();
			filemenu.addItem(new MenuItem("QUIT",KeyStroke.getCommandKeyStroke(81)));
		}
		/**
		 * Builds a KGLModel from r and makes it the canvas model. For joint models it also fills
		 * the parts list and the part menu of the parameter panel. A null resource, or one that
		 * gives no model, only prints a message and changes nothing.
		 */
		public void loadView(Resource r){
			if(r != null){
				KGLModel m = KGLModel.fromResource(r);
				if(m != null){
					synchronized(KWTManager.PAINT_LOCK){
						// The model's own register call is wrapped in a GLRunnable given to
						// GLRegistry, which supplies the GLGraphics it needs.
						GLRegistry.registerProc(new GLRunnable(){
							public void run(GLGraphics g){
								m.register(g);
							}
						});
						kc.selected = -1;
						viewpanel.view.removeListAllItems();
						// Only JointModelBase models have parts. The list order follows md.parts,
						// so a list index can be used directly as the canvas's selected part.
						if(m instanceof JointModelBase){
							JointModelBase jm = ((JointModelBase)m);
							MotionData md = jm.getMotionData();
							viewpanel.view.removeListAllItems();
							for(int l=0;l<md.partsnum;l++){
								viewpanel.view.addListItem(md.parts[l].name);
							}
							viewpanel.view.revalidateList();
							// パーツ名からパスと拡張子を除いたものをメニュー項目にする
							Object [] mi = new Object[md.partsnum];
							// Example: a part named /chara/Arm_L.kgl becomes /CHARA/ARM_L.KGL,
							// then ARM_L.KGL after the last slash, then ARM_L after the last dot.
							for(int l=0;l<md.partsnum;l++){
								String s = md.parts[l].name.toUpperCase();
								int i = s.lastIndexOf("/");
								if(i>=0) s = s.substring(i+1);
								i = s.lastIndexOf(".");
								if(i>=0) s = s.substring(0,i);
								mi[l] = s;
							}
							viewpanel.params.param.setMenuItems(mi);
						}
						// The loaded path is stored as the data's default view, so saving keeps
						// the model that is on screen.
						data.defaultview = r.getPath();
						kc.model.setModel(m);
						kc.repaint();
					}//sync
					// Asks for garbage collection after the lock is released, once the previous
					// model is no longer referenced by the canvas.
					System.gc();
				}else{
					System.out.println("KGLModel not found : "+r +":"+r.getContent().getClass());
				}
			}else{
				System.out.println("resource not found");
			}
		}
		
		/**
		 * Both branches return true, so every drop is accepted here and drop decides what to use.
		 */
		public boolean acceptDrop (DropTargetEvent dte){
			if (dte.getData() instanceof File []){
				return true;
			}else{
				return true;
			}
		}
		public KWTCursor getCursor(DropTargetEvent dte){
			return null;
		}
			
		DrawingFigure fileBackground;
		
		/**
		 * Three tabs in one CheckboxGroup, so one is selected at a time, each showing one of the
		 * bounds, background or misc panels.
		 */
		class ToolPanel extends Container{
			ToggleButton tab_bound, tab_backcolor,tab_etc;
			BoundsPanel bounds;
			BGChangePanel bgpanel;
			EtcChangePanel etcpanel;
			
			ToolPanel(){
				CheckboxGroup lg = new CheckboxGroup();

				tab_bound = new ToggleButton("BOUNDING",lg);
				tab_bound.setRect(0,0,80,20);
				tab_bound.setSelected(true);
				tab_bound.addActionListener(this);
				add(tab_bound);

				tab_backcolor = new ToggleButton("BACKCOLOR",lg);
				tab_backcolor.setRect(80,0,100,20);
				tab_backcolor.addActionListener(this);
				add(tab_backcolor);

				tab_etc = new ToggleButton("ETC",lg);
				tab_etc.setRect(180,0,60,20);
				tab_etc.addActionListener(this);
				add(tab_etc);

				bounds = new BoundsPanel();
				bounds.setRect(0,20,360,56);
				add(bounds);
				
				bgpanel = new BGChangePanel();
				bgpanel.setRect(8,470,370,48);
				bgpanel.setVisible(false);
				add(bgpanel);
				
				etcpanel = new EtcChangePanel();
				etcpanel.setRect(8,517,370,56);
				etcpanel.setVisible(false);
				add(etcpanel);
			}

			/**
			 * All three sub-panels get the same area below the 20 px tab row, and only the visible
			 * one is seen.
			 */
			public void updateLayout(){
				bounds.setRect(0,20,bnd.w,bnd.h-20);
				bgpanel.setRect(0,20,bnd.w,bnd.h-20);
				etcpanel.setRect(0,20,bnd.w,bnd.h-20);
			}
			
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if(src == tab_bound){
					setVisiblePanel(true,false,false);
				}else if(src == tab_backcolor){
					setVisiblePanel(false,true,false);
				}else if(src == tab_etc){
					setVisiblePanel(false,false,true);
				}
			}
			
			private void setVisiblePanel(boolean b_bounds,boolean b_bg,boolean b_etc){
				bounds.setVisible(b_bounds);				
				bgpanel.setVisible(b_bg);				
				etcpanel.setVisible(b_etc);	
			}
			
			public void setBoundingBoxBounds(Rect3D r){
				bounds.setRect(r);
			}
		}
		
		/**
		 * Edits the data's bounding box as position X,Y,Z and size W,H,D. These map to the Rect3D
		 * fields x,y,z and r,s,t.
		 */
		class BoundsPanel extends Container implements ActionListener{
			DragField xf,yf,zf,wf,hf,df;
			FlatButton auto;
			Checkbox drawbounds;
			Rect3D rect = new Rect3D();
			DrawingFigure background;
			Rectangle backrect;

			BoundsPanel(){
				ELabel xl = new ELabel("X");
				xl.setAlignment(4);
				xl.setRect(10,9,16,16);
				add(xl);
				ELabel yl = new ELabel("Y");
				yl.setAlignment(4);
				yl.setRect(82,9,16,16);
				add(yl);
				ELabel zl = new ELabel("Z");
				zl.setAlignment(4);
				zl.setRect(154,9,16,16);
				add(zl);
				ELabel wl = new ELabel("W");
				wl.setAlignment(4);
				wl.setRect(10,31,16,16);
				add(wl);
				ELabel hl = new ELabel("H");
				hl.setAlignment(4);
				hl.setRect(82,31,16,16);
				add(hl);
				ELabel dl = new ELabel("D");
				dl.setAlignment(4);
				dl.setRect(154,31,16,16);
				add(dl);

				xf = new DragField();
				xf.setFixParam(0.002f,100,-100f,100f);
				xf.setRect(26,9,56,16);
				xf.dynamicChange(true);
				add(xf);

				yf = new DragField();
				yf.setFixParam(0.002f,100,-100f,100f);
				yf.setRect(98,9,56,16);
				yf.dynamicChange(true);
				add(yf);

				zf = new DragField();
				zf.setFixParam(0.002f,100,-100f,100f);
				zf.setRect(170,9,56,16);
				zf.dynamicChange(true);
				add(zf);

				wf = new DragField();
				wf.setFixParam(0.002f,100,0f,100f);
				wf.setRect(26,31,56,16);
				wf.dynamicChange(true);
				add(wf);

				hf = new DragField();
				hf.setFixParam(0.002f,100,0f,100f);
				hf.setRect(98,31,56,16);
				hf.dynamicChange(true);
				add(hf);

				df = new DragField();
				df.setFixParam(0.002f,100,0f,100f);
				df.setRect(170,31,56,16);
				df.dynamicChange(true);
				add(df);

				auto = new FlatButton("AUTO");
				auto.setRect(26,54,64,16);
				add(auto);

				auto.addActionListener(this);
				drawbounds = new BasicCheckbox("DRAW BND");
				drawbounds.setRect(96,54,87,16);
				drawbounds.setSelected(true);
				add(drawbounds);
				drawbounds.addActionListener(this);

				auto.addActionListener(this);
				xf.addActionListener(this);
				yf.addActionListener(this);
				zf.addActionListener(this);
				wf.addActionListener(this);
				hf.addActionListener(this);
				df.addActionListener(this);

				// The canvas is given this panel's own rect instance, so field edits that change
				// rect only need a repaint.
				kc.setBounds(rect);

				background = new DrawingFigure();
				backrect = new Rectangle(0,0,bnd.w,bnd.h,2);
				background.setDrawingObject(backrect);
				background.setInnerStroke(new Stroke(1,CosmicStyle.gray4,1,0));
				background.setFill(CosmicStyle.gray2fill);
			}
			
			public void updateLayout(){
				backrect.setRect(0,0,bnd.w,bnd.h);
				background.setDrawingObject(backrect);
			}
			
			public void paint(KWTGraphics g){
				background.paint(g);
				super.paint(g);
			}
			
			/**
			 * Copies r into rect and the six fields. It does not write data.bounds; the callers do
			 * that themselves when needed.
			 */
			public void setRect(Rect3D r){
				rect.set(r);
				xf.setValue(r.x);
				yf.setValue(r.y);
				zf.setValue(r.z);
				wf.setValue(r.r);
				hf.setValue(r.s);
				df.setValue(r.t);
				// With DRAW BND cleared the canvas gets null instead of the rect.
				kc.setBounds(drawbounds.isSelected() ? rect : null);
				kc.repaint();
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Any of the six fields rebuilds the whole rect from all of them, then copies it
				// into data.bounds.
				if(e.getSource() == xf
					|| e.getSource() == yf
					|| e.getSource() == zf
					|| e.getSource() == wf
					|| e.getSource() == hf
					|| e.getSource() == df){
						rect.x = xf.getValue();
						rect.y = yf.getValue();
						rect.z = zf.getValue();
						rect.r = wf.getValue();
						rect.s = hf.getValue();
						rect.t = df.getValue();
						data.bounds.set(rect);
						kc.repaint();
				}else if(e.getSource() == auto){
					// AUTO does nothing while no model is loaded.
					KGLModel m = kc.model.getModel();
					if(m == null) return;
					// Asks the model for its bounds under the identity matrix, then shows them and
					// stores them in the data.
					Rect3D r = m.getModelBounds(rect,Matrix.E);
					setRect(r);
					data.bounds.set(r);
				}else if(e.getSource() == drawbounds){
					kc.setBounds(drawbounds.isSelected() ? rect : null);
					kc.repaint();
				}
			}
		}
		
		/**
		 * Background options for the canvas: colour, checker pattern and grid. Each control
		 * applies its value to the canvas as soon as it fires.
		 */
		class BGChangePanel extends Container implements ActionListener, ItemListener{
			DrawingFigure bgbackfigure;
			Rectangle bgrectangle;
			ColorButton2 backcolor;
			Texture BGTexture;
			float bgt_x,bgt_y;
			BasicCheckbox drawcheck;
			BasicCheckbox drawgrid;
			
			BGChangePanel(){
				ELabel l1 = new ELabel("COLOR:");
				l1.setRect(12,20,100,16);
				add(l1);
				backcolor = new ColorButton2();
				backcolor.setRect(70,18,20,20);
				add(backcolor);

				ELabel l2 = new ELabel("CHECK:");
				l2.setRect(100,20,100,16);
				add(l2);
				// Loads the checker image from the tool resources and wraps it in a texture
				// registered with GLRegistry; it is drawn as a small preview beside the CHECK
				// label.
				Resource r = ResourceManager.getResource("/kwttool/images/bg_check2.agi");
				Object o = r.getContent();
				if(o != null && o instanceof ArrayGLImage){
					ArrayGLImage agi = (ArrayGLImage)o;
					Texture t = new GLImageTexture(agi);
					BGTexture = new GCTexture(t);
					GLRegistry.register(BGTexture);
				}
				bgt_x = 160;
				bgt_y = 18;
				
				drawcheck = new BasicCheckbox("DRAW");
				drawcheck.setRect(190,20,62,16);
				drawcheck.setSelected(false);
				add(drawcheck);

				ELabel grid = new ELabel("GRID:");
				grid.setRect(12,46,40,16);
				add(grid);
				drawgrid = new BasicCheckbox("DRAW");
				drawgrid.setRect(52,46,62,16);
				drawgrid.setSelected(true);
				add(drawgrid);

				bgbackfigure = new DrawingFigure();
				bgrectangle = new Rectangle(0,13,360,32,2);
				bgbackfigure.setDrawingObject(bgrectangle);
				bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
				bgbackfigure.setFill(CosmicStyle.gray2fill);

				backcolor.addActionListener(this);
				drawcheck.addActionListener(this);
				drawgrid.addActionListener(this);
			}
			
			public void updateLayout(){
				bgrectangle.setRect(0,0,bnd.w,bnd.h);
				bgbackfigure.setDrawingObject(bgrectangle);
			}
			
			public void paint(KWTGraphics g){
				bgbackfigure.paint(g);
				BGTexture.draw(bgt_x,bgt_y,20,20,g);
				super.paint(g);
			}
			
			/**
			 * Each control maps to one canvas setter, so the state lives in the canvas and not in
			 * this panel.
			 */
			public void actionPerformed(ActionEvent e){
				if(e.getSource() == backcolor){
					kc.canvas.setBGColor(backcolor.getColor());
				}else if(e.getSource() == drawcheck){
					kc.canvas.setBGCheck(drawcheck.isSelected());
				}else if(e.getSource() == drawgrid){
					kc.setGrid(drawgrid.isSelected());
				}
			}
		}
		
		/**
		 * Export and log buttons that call the panel's ScriptModelDataExporter, plus a toggle for
		 * the canvas's PARS VIEW mode.
		 */
		public class EtcChangePanel extends Container implements ActionListener, ItemListener{
			FlatButton export = new FlatButton("EXPORT");
			FlatButton listlog;
			BasicCheckbox pars;
			DrawingFigure bgbackfigure;
			Rectangle bgrectangle;
			
			EtcChangePanel(){
				export.setRect(8,18,70,16);
				add(export);
				listlog = new FlatButton("LIST LOG");
				listlog.setRect(90,18,90,16);
				add(listlog);
				pars = new BasicCheckbox("PARS VIEW");
				pars.setRect(8,40,110,16);
				pars.setSelected(false);
				add(pars);
				bgbackfigure = new DrawingFigure();
				bgrectangle = new Rectangle(0,16,360,30,2);
				bgbackfigure.setDrawingObject(bgrectangle);
				bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
				bgbackfigure.setFill(CosmicStyle.gray2fill);

				export.addActionListener(this);
				listlog.addActionListener(this);
				pars.addActionListener(this);
			}
			
			public void updateLayout(){
				bgrectangle.setRect(0,0,bnd.w,bnd.h);
				bgbackfigure.setDrawingObject(bgrectangle);
			}
			public void actionPerformed(ActionEvent e){
				if(e.getSource() == export){
					exporter.exportFile();
				}else if(e.getSource() == listlog){
					exporter.exportLog();
				}else if(e.getSource() == pars){
					// When the canvas reports false for the requested mode, the checkbox is forced
					// back to selected.
					if(!kc.setParsView(pars.isSelected())) pars.setSelected(true);
					kc.repaint();
				}
			}
			
			public void paint(KWTGraphics g){
				bgbackfigure.paint(g);
				super.paint(g);
			}
		}
		
		/**
		 * Tabs for the default view, script and parameter panels. The third tab shows the
		 * parameter list, although it is labelled RESOURES.
		 */
		class ViewSettingPanel extends Container {
			ToggleButton tab_view,tab_script,tab_resoureces;
			DefaultViewPanel view;
			ScriptPanel scripts;
			ParamListPanel params;
			
			ViewSettingPanel(){
				CheckboxGroup lg = new CheckboxGroup();

				tab_view = new ToggleButton("DEFAULT VIEW",lg);
				tab_view.setRect(0,0,120,20);
				tab_view.setSelected(true);
				tab_view.addActionListener(this);
				add(tab_view);

				tab_script = new ToggleButton("SCRIPT",lg);
				tab_script.setRect(120,0,60,20);
				tab_script.addActionListener(this);
				add(tab_script);

				tab_resoureces = new ToggleButton("RESOURES",lg);
				tab_resoureces.setRect(180,0,100,20);
				tab_resoureces.addActionListener(this);
				add(tab_resoureces);

				view = new DefaultViewPanel();
				add(view);

				scripts = new ScriptPanel();
				scripts.setVisible(false);
				add(scripts);

				params = new ParamListPanel();
				params.setVisible(false);
				add(params);
			}

			/**
			 * All three panels share the area under the 20 px tab row and only the selected one is
			 * visible.
			 */
			public void updateLayout(){
				view.setRect(0,20,bnd.w,bnd.h);
				scripts.setRect(0,20,bnd.w,bnd.h);
				params.setRect(0,20,bnd.w,bnd.h);
			}

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if(src == tab_view){
					setVisiblePanel(true,false,false);
				}else if(src == tab_script){
					setVisiblePanel(false,true,false);
				}else if(src == tab_resoureces){
					setVisiblePanel(false,false,true);
				}
			}
			
			private void setVisiblePanel(boolean b_view, boolean b_scripts, boolean b_resoureces){
				view.setVisible(b_view);				
				scripts.setVisible(b_scripts);				
				params.setVisible(b_resoureces);	
			}
		}
		
		/**
		 * Shows the default-view resource field and the part names of the loaded joint model.
		 * Choosing a part marks it as selected on the canvas.
		 */
		class DefaultViewPanel extends Container{
			private ResourceField defaultview;
			private FlatButton defaultclear;
			private BasicListPanel partslist;
			private BasicScrollPane sp;
			DrawingFigure bgbackfigure;
			Rectangle bgrectangle;
			
			DefaultViewPanel(){
				defaultview = new ResourceField(KWTApp.res.getRoot(), 1);
				defaultview.setRect(8,8,230,16);
				add(defaultview);
				
				partslist = new BasicListPanel();
				sp = new BasicScrollPane(true,false);
				sp.setRect(8,32,256,120);
				sp.setContent(partslist);
				add(sp);
				
				defaultclear = new FlatButton("CLEAR");
				defaultclear.setRect(240,8,60,16);
				add(defaultclear);

				defaultview.addActionListener(this);
				partslist.addActionListener(this);
				defaultclear.addActionListener(this);
				
				bgbackfigure = new DrawingFigure();
				bgrectangle = new Rectangle(0,16,360,30,2);
				bgbackfigure.setDrawingObject(bgrectangle);
				bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
				bgbackfigure.setFill(CosmicStyle.gray2fill);
			}
			
			public void setText(String s){defaultview.setText(s);}
			public String getText(){return defaultview.getText();}
			
			/**
			 * Revalidates after removing so the scroll pane sizes itself to the empty list.
			 */
			public void removeListAllItems(){ partslist.removeAllItems();partslist.revalidate();}
			public void addListItem(Object o){ partslist.addItem(o); }
			public void revalidateList(){ partslist.revalidate(); }
			
			public void actionPerformed(ActionEvent e){
				Object src = e.getSource();
				if(src == defaultview){
						setDefaultView(defaultview.getResource());
				}else if(src == defaultclear){
					clearDefaultView();
				}else if(src == partslist){
					// The list index is used directly as the canvas's part index, which holds
					// because loadView adds parts in md.parts order.
					kc.selected = partslist.getSelectedIndex();
					repaint();
				}
			}
			
			public void updateLayout(){
				sp.setRect(8,32,276,bnd.h-42);
				bgrectangle.setRect(0,0,bnd.w,bnd.h);
				bgbackfigure.setDrawingObject(bgrectangle);
			}
			
			public void paint(KWTGraphics g){
				bgbackfigure.paint(g);
				super.paint(g);
			}
		}
		
		/**
		 * Lists the methods of the compiled script class and runs or stops them on the canvas
		 * model. Scripts are edited in the built-in ScriptEditor or in an external application,
		 * depending on editType.
		 */
		class ScriptPanel extends Container implements ActionListener, ItemListener{
			FlatButton run,edit,stop,loadssc;
			ListPanel list;
			ScriptEditor editor;
			DrawingFigure bgbackfigure;
			Rectangle bgrectangle;
			BasicCheckbox checkJava,checkApp;
			ScrollPane sp;
			ScriptFileExporter exporter = new ScriptFileExporter();
			
			ScriptPanel(){
				list = new BasicListPanel();
				sp = new BasicScrollPane(true,false);
				sp.setRect(8, 62, 276, 120);
				sp.setContent(list);
				add(sp);

				edit = new FlatButton("編集");
				edit.setRect(8, 8, 60, 16);
				CheckboxGroup group = new CheckboxGroup();
				checkJava = new BasicCheckbox("Java", group);
				checkJava.addActionListener(this);
				checkApp = new BasicCheckbox("Application", group);
				checkApp.addActionListener(this);
				checkJava.setRect(78, 8, 60, 16);
				checkApp.setRect(146, 8, 100, 16);

				run = new FlatButton("実行");
				stop = new FlatButton("停止");
				loadssc = new FlatButton("SSC読み込み");
				run.setRect(8, 32, 60, 16);
				stop.setRect(76, 32, 60, 16);
				loadssc.setRect(144, 32, 100, 16);

				add(run);
				add(edit);
				add(stop);
				add(loadssc);
				add(checkJava);
				add(checkApp);

				run.addActionListener(this);
				edit.addActionListener(this);
				stop.addActionListener(this);
				loadssc.addActionListener(this);
				checkJava.addActionListener(this);
				checkApp.addActionListener(this);

				list.addItemListener(this);
				list.addActionListener(this);

				bgbackfigure = new DrawingFigure();
				bgrectangle = new Rectangle(0, 16, 360, 30, 2);
				bgbackfigure.setDrawingObject(bgrectangle);
				bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
				bgbackfigure.setFill(CosmicStyle.gray2fill);

				initEditType();
			}

			/**
			 * Restores editType from the properties and selects the matching checkbox; any value
			 * other than 1 selects Java.
			 */
			private void initEditType() {
				Object src = pr.get("editType");
				if (src != null)
					editType = Integer.parseInt(src.toString());
				if (editType == 1)
					checkApp.setSelected(true);
				else
					checkJava.setSelected(true);
			}

			/**
			 * A list action event runs the selected method the same way RUN does. Nothing happens
			 * without a script or a selected method.
			 */
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == edit) {
					editScript();
				} else if (src == run || src == list) {
					RaldelinScript sc = kc.model.getRaldelinScript();
					if (sc != null && list.getSelectedItem() != null) {
						KMethod km = (KMethod) list.getSelectedItem();
						synchronized (KWTManager.PAINT_LOCK) {
							// A stopped model is revived before starting: its connections and
							// effects are cleared and it is added to the scene again.
							if (!kc.model.alive) {
								kc.model.alive = true;
								kc.model.clearConnections();
								kc.model.clearEffects();
								kc.scene.add(kc.model);
							}
							kc.model.startScript(km);
						}
					}
				} else if (src == stop) {
				//スクリプトの停止
					synchronized(KWTManager.PAINT_LOCK){
						// Stopping clears the alive flag and the connections, so the next run goes
						// through the revive step above.
						if(kc.model.alive){
							kc.model.stopScript();
							kc.model.alive=false;
							kc.model.clearConnections();
						}
					}
				} else if (src == checkJava) {
					actionCheckJava();
				} else if (src == checkApp) {
					actionCheckApp();
				} else if (src == loadssc) {
					loadSSC();
				}
			}

			/**
			 * The choice is saved at once, so it survives a restart.
			 */
			private void actionCheckJava() {
				editType = 0;
				pr.put("editType", Integer.toString(editType));
				pr.save();
			}

			private void actionCheckApp() {
				editType = 1;
				pr.put("editType", Integer.toString(editType));
				pr.save();
			}

			/**
			 * Needs a saved file, because the .ssc file is found through the file field's
			 * resource.
			 */
			private void loadSSC() {
				CodeBuilder.setDefaultClass(KGLScript.class);
				if (file.getResource() == null) {
					System.out
							.println("読み込めません。新しいファイルの場合は一度セーブしてください");
					return;
				}
				String source = exporter.loadSSC(file.getResource());
				String path = file.getResource().getPath();
				// Builds the path printed in the messages. For example /chara/foo.scm loses its
				// leading slash and extension and becomes chara/foo.ssc.
				path = path.substring(1, path.lastIndexOf("."));
				path += ".ssc";
				if (source != null) {
					data.setScriptSource(source.trim());
					// The source is stored in the data before compiling, so it is kept even when
					// compiling fails; in that case the old kclass and method list stay.
					KClass kc = compile(source.trim());
					if (kc == null) {
						System.out.println("ファイル読み込み成功scripts/" + path);
						System.out.println("compile Error..   scripts/" + path);
						return;
					}
					data.kclass = kc;
					System.out.println("ファイル読み込み成功scripts/" + path);
					System.out.println("compile OK.. scripts/" + path);
					updateList();
				}
			}

			/**
			 * Whitespace-only source is refused before compiling. Otherwise the result of
			 * CodeBuilder.compile is returned, or null when it gives no class.
			 */
			private KClass compile(String s) {
				if (s.trim().length() == 0) {
					System.out.println("no source...");
					return null;
				}
				KClass kclass = CodeBuilder.compile(s);
				if(kclass != null){
					System.out.println("compile done.. "+kclass);
					return kclass;
				}
				return null;
			}

			void setPath(String s) {
			}

			/**
			 * Any editType other than 0 or 1 does nothing.
			 */
			void editScript() {
				switch (editType) {
					case 0:
						editScriptToJava();
						break;
					case 1:
						editScriptToApplication();
						break;
					default:
						break;
				}
			}

			/**
			 * Only one editor window exists at a time; a second request brings it to the front.
			 */
			void editScriptToJava() {
				if (editor != null) {
					editor.toFront();
				} else {
					// The window opens with the saved bounds, the current script source and file,
					// and shows the method selected in the list.
					editor = new ScriptEditor(scriptwindow);
					editor.setScriptList(0);
					editor.setText(data.getScriptSource());
					editor.setResource(file.getResource());
					editor.searchMethod(list.getSelectedItem());
					// Closing saves the script back into the data, then stores the window bounds
					// in scriptwindow and the properties, so the next editor and the next start
					// reuse them.
					editor.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							synchronized (KWTManager.PAINT_LOCK) {
								scriptUpdated(editor);
								scriptwindow.x = editor.getLocation().x;
								scriptwindow.y = editor.getLocation().y;
								scriptwindow.h = editor.getHeight();
								scriptwindow.w = editor.getWidth();
								pr.put("rect_x", Integer.toString((int) scriptwindow.x));
								pr.put("rect_y", Integer.toString((int) scriptwindow.y));
								pr.put("rect_w", Integer.toString((int) scriptwindow.w));
								pr.put("rect_h", Integer.toString((int) scriptwindow.h));
								pr.save();
								// Clearing the field lets the next edit request open a new window.
								editor = null;
							}
						}
						// Saving the script on every deactivation keeps the data and method list
						// in line with the editor even while it stays open.
						public void windowDeactivated(WindowEvent e) {
							synchronized (KWTManager.PAINT_LOCK) {
								scriptUpdated(editor);
							}
						}
					});
					editor.show();
				}
			}

			/**
			 * Writes the script to scripts/<path>.ssc when that file is missing, then asks the OS
			 * to open it. Windows uses cmd start, Mac OS X opens it with XCode, and other systems
			 * only get the file.
			 */
			private void editScriptToApplication() {
				Resource r = file.getResource();
				if (r == null) {
					System.out
							.println("編集できません。新しいファイルの場合は一度セーブしてください");
					return;
				}
				String path = r.getPath();
				// Same path rule as loadSSC: /chara/foo.scm becomes chara/foo.ssc under the
				// scripts folder.
				path = path.substring(1, path.lastIndexOf("."));
				path += ".ssc";
				if (!exporter.isSSCFile(r)) {
					exporter.exportSSC(r, data.getScriptSource());
				}
				try {
					File f = new File("scripts/" + path);
					if (!f.exists()) {
						f.createNewFile();
					}
					// The first two checks issue the same command; any os.name containing Windows
					// takes the second.
					String plathome = System.getProperty("os.name");
					if (plathome.indexOf("2000") != -1
							|| plathome.indexOf("XP") != -1) {
						Runtime.getRuntime().exec(
								"cmd.exe /c start " + f.getPath());
					} else if (plathome.indexOf("Windows") != -1) {
						Runtime.getRuntime().exec(
								"cmd.exe /c start " + f.getPath());
					} else if (plathome.indexOf("Mac OS X") != -1) {
						Runtime.getRuntime().exec(
								"/usr/bin/open -a XCode " + f.getPath());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/**
			 * Copies the editor's trimmed text into the data. A class the editor compiled replaces
			 * data.kclass; otherwise the previous class stays.
			 */
			void scriptUpdated(ScriptEditor e){
				if(editor == null) return;
				data.setScriptSource(editor.getText().trim());
				if(editor.getKClass() != null) data.kclass = editor.getKClass();
				updateList();
			}
						
			void compileScript(){
				synchronized(KWTManager.PAINT_LOCK){
				}
			}
						
			/**
			 * Reinitializes the model's script from the data, then lists each method of the
			 * compiled class. With no class, the list is left empty.
			 */
			void updateList(){
				synchronized(KWTManager.PAINT_LOCK){
					kc.model.initScript(data);
					list.removeAllItems();
					// From here on, kc names the compiled class and hides the canvas field of the
					// same name.
					KClass kc = data.kclass;
					if(kc==null) return;
					for(int l=0;l<kc.methods.length;l++){
						list.addItem(kc.methods[l]);
					}
					list.revalidate();
					list.repaint();
				}
			}
			
			void clearlist(){
				list.removeAllItems();
				list.revalidate();
				list.repaint();
			}

			public void itemStateChanged(ItemEvent e) {
				if(e.getSource() == list){
					KMethod km = (KMethod)list.getSelectedItem();
				}
			}

			public void updateLayout(){
				sp.setRect(8,62,276,bnd.h-72);
				bgrectangle.setRect(0,0,bnd.w,bnd.h);
				bgbackfigure.setDrawingObject(bgrectangle);
			}
			
			public void paint(KWTGraphics g){
				bgbackfigure.paint(g);
				super.paint(g);
			}
		}
		
		/**
		 * Edits data.params, a name-to-value map shown sorted by key. The list, the name field and
		 * ParamPanel stay in step through updateList and itemStateChanged.
		 */
		class ParamListPanel extends Container implements ActionListener, ItemListener{
			ListPanel paramlist;
			ParamPanel param;
			TextInput name;
			FlatButton add,remove;
			boolean b_mouse = false;
			Object startobj;
			Stroke stroke = new Stroke(CosmicStyle.gray4,1);
			DrawingFigure bgbackfigure;
			Rectangle bgrectangle;
			ScrollPane sp;

			ParamListPanel(){
				paramlist = new BasicListPanel();
				paramlist.setListCellRenderer(new ParamListCellRenderer());
				sp = new BasicScrollPane(true,false);
				sp.setRect(8, 28, 276, 84);
				sp.setContent(paramlist);
				add(sp);				
				param = new ParamPanel();
				param.setRect(8,124,416,86);
				add(param);
				name = new BasicTextField();
				name.setRect(8,8,128,16);
				add(name);
				
				add = new FlatButton("ADD");
				remove = new FlatButton("REM");
				add.setRect(140,8,60,16);
				remove.setRect(204,8,60,16);
				add(add);
				add(remove);
				paramlist.addItemListener(this);
				name.addActionListener(this);
				add.addActionListener(this);
				remove.addActionListener(this);
				param.addActionListener(this);

				bgbackfigure = new DrawingFigure();
				bgrectangle = new Rectangle(0,16,360,30,2);
				bgbackfigure.setDrawingObject(bgrectangle);
				bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
				bgbackfigure.setFill(CosmicStyle.gray2fill);
			}
			
			public void paint(KWTGraphics g){
				bgbackfigure.paint(g);
				g.setStroke(stroke,null);
				g.setFill(CosmicStyle.gray3fill);
				g.fillRect(8,bnd.h-180,284,173,2);
				g.drawRect(8,bnd.h-180,284,173,2);
				super.paint(g);
			}
			
			/**
			 * Rebuilds the list from data.params under the paint lock, then tries to reselect the
			 * item that was selected before.
			 */
			void updateList(){
				ScriptModelParamItem i = (ScriptModelParamItem)paramlist.getSelectedItem();
				synchronized(KWTManager.PAINT_LOCK){
					removeAllResourceList();
					if(data.params.size()>0){
						String [] s = (String [])data.params.keySet().toArray(new String [0]);
						// Sorting makes the order independent of the map's iteration order.
						Arrays.sort(s);
						for(int l=0;l<s.length;l++){
							paramlist.addItem(new ScriptModelParamItem(s[l],data.params.get(s[l])));
						}
					}
					registerParams();
					paramlist.setSelectedItem(i);
					paramlist.revalidate();
				}
			}
			
			private void removeAllResourceList(){
				paramlist.removeAllItems();
			}
			/**
			 * Every KGLGenerationData value is registered with the parameter editor each time the
			 * list is rebuilt.
			 */
			private void registerParams(){
				for(int i=0;i<paramlist.getItemSize();i++){
				ScriptModelParamItem item = (ScriptModelParamItem)paramlist.getItemAt(i);
				Object o = item.val;
				if(o instanceof KGLGenerationData) viewpanel.params.param.register((KGLGenerationData)o);
				}
			}
			
			/**
			 * Handles value edits from ParamPanel, ADD, REM and renames typed into the name field.
			 */
			public void actionPerformed(ActionEvent e){
				if(e.getSource() == param){
					ScriptModelParamItem i = (ScriptModelParamItem)paramlist.getSelectedItem();
					Object o = param.getValue();
					if(i != null && o!=null){
						data.params.put(i.key,o);
						updateList();
						// Animations are applied to the model only when the action command is
						// "anime".
						if(o instanceof Animation){
							if(e.getActionCommand().equals("anime"))
								kc.model.setAnimation((Animation)o);
						}
					}
					// kc.param follows the editor's value even when nothing is selected, and
					// setModel with the current model reapplies the data to it.
					kc.param = o;
					repaint();
					kc.model.data = data;
					kc.model.setModel(kc.model.getModel());
					kc.repaint();
					String str = e.getActionCommand();
					// Only edits that come with a non-empty command get an undo snapshot.
					if(str ==null || str.length() == 0) return;
					updateUndoBuffer();
				
				}else if(e.getSource() == add){
					// Picks the first unused NEWn key: with NEW1 and NEW2 present, n ends at 3. A
					// key mapped to null counts as free.
					int n = 1;
					while(data.params.get("NEW"+n)!=null) n++;
					data.params.put("NEW"+n,"");
					updateList();
				}else if(e.getSource() == remove){
					ScriptModelParamItem i = (ScriptModelParamItem)paramlist.getSelectedItem();
					if(i == null) return;
					data.params.remove(i.key);
					name.setText("");
					updateList();
				}else if(e.getSource() == name){
					ScriptModelParamItem i = (ScriptModelParamItem)paramlist.getSelectedItem();
					if(i == null) return;
					// A rename to a key that already exists is ignored, so no value is
					// overwritten.
					if(data.params.get(name.getText())!=null) return;
					data.params.remove(i.key);
					data.params.put(name.getText(),i.val);
					i.key = name.getText();
					updateList();
				}
			}
			
			/**
			 * Selecting an item loads its key and value into the editors, makes it the canvas
			 * parameter and takes an undo snapshot.
			 */
			public void itemStateChanged(ItemEvent e) {
				if(e.getSource() == paramlist){
					synchronized(KWTManager.PAINT_LOCK){
						ScriptModelParamItem i = (ScriptModelParamItem)paramlist.getSelectedItem();
						if(i != null){
							name.setText(i.key);
							name.updateLayout();
							param.setValue(i.val);
							kc.param = i.val;
							updateUndoBuffer();
						}
						repaint();
					}
				}
			}
			
			/**
			 * Draws the key as the row text, with a short type tag at the right edge that comes
			 * from the class of the value.
			 */
			class ParamListCellRenderer extends BasicListPanel.BasicListCellRenderer {
				TextFigure typeFigure = new TextFigure("");

				ParamListCellRenderer(){
					typeFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
					typeFigure.setAlignment(3);
				}

				public Figure getListCellRendererFigure(ListPanel list,Object val,int index,int viewstate){
					if(val instanceof ScriptModelParamItem){
						ScriptModelParamItem f = (ScriptModelParamItem)val;
						if(f.val instanceof String){
							typeFigure.setText("STR");
						}else if(f.val instanceof Number){
							typeFigure.setText("NUM");
						}else if(f.val instanceof Vector3D){
							typeFigure.setText("VEC");
						}else if(f.val instanceof Rect3D){
							typeFigure.setText("BND");
						}else if(f.val instanceof Animation){
							typeFigure.setText("ANM");
						}else if(f.val instanceof KGLGenerationData){
							typeFigure.setText("GEN");
						}else if(f.val instanceof BladeData){
							typeFigure.setText("BLD");
						}else{
							typeFigure.setText("???");
						}
						// The base renderer gets the key rather than the item, so the row shows
						// the parameter name.
						return super.getListCellRendererFigure(list,f.key,index,viewstate);
					}else{
						return super.getListCellRendererFigure(list,val,index,viewstate);
					}
				}
				public void paint(KWTGraphics g){
					super.paint(g);
					typeFigure.paint(g);
				}
				/**
				 * The tag is placed 40 px in from the row's right edge and moves with the row in
				 * translate.
				 */
				public void setRect(float x,float y,float width,float height){
					typeFigure.setRect(width-40,y,width,height);
					super.setRect(x,y,width,height);
				}
				public void translate(float x,float y){
					typeFigure.translate(x,y);
					super.translate(x,y);
				}

			}
			/**
			 * The parameter editor is placed 178 px above the bottom edge, and the list takes the
			 * height above it.
			 */
			public void updateLayout(){
				sp.setRect(8,28,276,bnd.h-214);
				param.setRect(8,bnd.h-178,416,86);
				bgrectangle.setRect(0,0,bnd.w,bnd.h);
				bgbackfigure.setDrawingObject(bgrectangle);
			}
		}
	
		/**
		 * Tells the key-frame bar which frames are keys of the current joint model. Other model
		 * types have no keys.
		 */
		class SCMFrameModel implements KeyFrameMaster{
			public boolean hasKey(int t){
				if(kc.model == null || !(kc.model.getModel() instanceof JointModelBase)) return false;
				MotionData md = ((JointModelBase)kc.model.getModel()).getMotionData();
				if(t<0 || t>md.lasttime) return false;
				// frameidx maps a time to a keyframe index, and t is a key only if that keyframe's
				// time equals t. If frameidx[15] is 1 and frametime[1] is 10, then 15 is not a
				// key.
				if(md.frametime[md.frameidx[t]] == t) return true;
				return false;
			}
		}
		
		/**
		 * Empties the history, then records the current state, so the list holds exactly one
		 * entry.
		 */
		public void clearUndoBuffer(){
			undoBufferList.clear();
			undoPointer = 0;
			//設定の再保存
			updateUndoBuffer();
		}
		/**
		 * Records the canvas data and selected parameter as the newest snapshot. Without model
		 * data nothing is recorded.
		 */
		public void updateUndoBuffer(){
			if(kc.model.data == null) return;
			// Drops the states ahead of the pointer. For example, after undoing twice from
			// [S2,S1,S0], a new edit removes S2 and S1 and the list becomes [S3,S0].
			for(int i=0;i<undoPointer;i++){
				undoBufferList.remove(0);
			}
			undoPointer = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try{
				ExternalizerOutputStream oos = new ExternalizerOutputStream(baos);
				oos.writeObject(kc.model.data);//modeldata and values.
				oos.writeObject(kc.param);//paramslect values.
				oos.flush();
				byte[] buff = baos.toByteArray();
				// Snapshots are serialized copies, so later edits to the live data do not change
				// them.
				undoBufferList.add(0,buff);
				oos.close();
			}
			catch(IOException e){throw new RuntimeException(e);}
			// Past 100 entries the oldest snapshot, at the end of the list, is discarded.
			if(undoBufferList.size()>undoBufferSize){
				undoBufferList.remove(undoBufferList.size()-1);
			}
		}
		/**
		 * Steps to an older snapshot if there is one. With three entries and the pointer at 2,
		 * nothing older exists and the call returns.
		 */
		public void processUndo(){
			if(undoBufferList.size()<=undoPointer+1) return;
			undoPointer++;
			byte[] buff = (byte[])undoBufferList.get(undoPointer);
			restoreModelData(buff);
		}
		/**
		 * Steps back toward the newest snapshot; at the pointer 0 there is nothing to redo.
		 */
		public void processRedo(){
			if(undoPointer==0) return;
			undoPointer--;
			byte[] buff = (byte[])undoBufferList.get(undoPointer);
			restoreModelData(buff);
		}
		/**
		 * Reads the data and the parameter in the order updateUndoBuffer wrote them, then
		 * refreshes the bounds, model, parameter list and parameter editor. The parts list and
		 * scripts are not rebuilt.
		 */
		private void restoreModelData(byte[] buff){
			try{
				ExternalizerInputStream ois = new ExternalizerInputStream(new ByteArrayInputStream(buff));
				kc.model.data = (ScriptModelData)ois.readObject();
				kc.param = ois.readObject();
			}
			catch(IOException e){throw new RuntimeException(e);}
			catch(ClassNotFoundException e){throw new RuntimeException(e);}
			synchronized(KWTManager.PAINT_LOCK){
				data = kc.model.data;
				toolpanel.setBoundingBoxBounds(data.bounds);
				// Setting the same model again reapplies the restored data to it.
				kc.model.setModel(kc.model.getModel());
				viewpanel.params.updateList();
				viewpanel.params.param.setValue(kc.param);
				kc.repaint();
			}
		}
	}
	
	/**
	 * Static and read when Panel is built, so it applies to any Panel created after it is set.
	 */
	private static boolean isSimpleEditor = true;
	public void setSimpleEditor(boolean b){
		isSimpleEditor = b;
	}
}
