/*
 * Runs an editor window for particle effects: the app class builds one Panel that holds the
 * ParticleData being edited, a ParticleModel built from it and shown in a canvas, and side panels
 * that edit material keys, generate elements and edit selected ones. Widget edits write straight
 * into ParticleData fields and then call data.updateParams(); model swaps and most element edits
 * run inside KWTManager.PAINT_LOCK so painting never sees a half-made change. The selection lives
 * in a HashSet and in the array snapshot ea, which InfoPanel.updateInfo rebuilds and the edit
 * tools read. Undo and redo keep serialized snapshots of the canvas model data in a list whose
 * index 0 is the newest.
 */
package tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import raldelin.app.Console;
import raldelin.data.ParticleData;
import raldelin.data.ParticleRoute;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.ParticleModel;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Slider;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicSlider;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.AdjustmentEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.KGLUtil;
import raldelin.util.ResourceManager;

public class ParticleEditor extends KWTApp {

	/**
	 * Created by createRoot; until then openFile and openDropFile ignore their input.
	 */
	Panel panel;
	/**
	 * Path taken from the "-f" command-line argument by arguments, read later in createRoot.
	 */
	String toload;
	
	protected String getTitle() {
		return "Particle Editor";
	}

	protected int getWidth() {
		// 696 is above Panel.RIGHT_PANEL_LIMIT (676), so a panel this wide gets the layout that
		// can show the right-hand tool column.
		return 696;
	}

	protected int getHeight() {
		return 500;
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * Builds the single Panel, applies a "-f" path if one was given, then turns on drop support in
	 * the console so dropped files can arrive through openDropFile. Any exception while applying
	 * the path is printed and startup goes on with the panel's empty data.
	 */
	public Container createRoot() {
		panel = new Panel();
		if (toload != null) {
			try {
				// Only a name ending in "ptc" is written into the file field; for any other path
				// the field is left alone but the canvas is still fitted.
				if (toload.endsWith("ptc")) panel.file.setText(toload);
				panel.kc.fit();
			} catch (Exception e) {e.printStackTrace();}
		}
		Console.getConsole().enableDrop(true);
		return panel;
	}
	
	/**
	 * Scans every argument; the i + 1 bound keeps a trailing "-f" with no value from reading past
	 * the array, and a later "-f" replaces an earlier one. Always reports success.
	 */
	protected boolean arguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f") && i + 1 < args.length) {
				toload = args[i+1];
			}
		}
		return true;
	}
	
	/**
	 * Casts the resource content to ParticleData, so content of any other type makes the cast
	 * throw; the file field is then set to the resource path.
	 */
	public void openFile(Resource r) {
		if (panel != null) {
			panel.setData((ParticleData)r.getContent());
			panel.file.setText(r.getPath());
		}
	}
	
	/**
	 * Same as openFile, but the data arrives already loaded together with its path.
	 */
	public void openDropFile(ParticleData data, String path) {
		if (panel != null) {
			panel.setData(data);
			panel.file.setText(path);
		}
	}

////////////////////////////////////////////////////////////////////////
	public static class Panel extends Container implements GLConstants {
		
		/**
		 * The particle data being edited; setData is the path that swaps it so every widget and
		 * the model follow.
		 */
		ParticleData data;
		/**
		 * Rebuilt from data by remake on each load or view change; the canvas and the GL
		 * registration both use this field.
		 */
		ParticleModel model;
		KGLModelCanvas kc;
		ResourceField file;
		FlatButton save;
		FlatButton btn_rightpanel;
		FlatButton viewreset;
		ResourceField view;
		ComboBox blend;
		MaterialPanel matpanel;
		ParticleToolPanel ptctoolpanel;
		OperationPanel oppanel;
		InfoPanel infopanel;
		BGChangePanel bgchange;
		Stroke border;
		Fill bfill;
		/**
		 * Elements picked by the user; a HashSet, so its iteration order, and so ea[0], need not
		 * match the click order.
		 */
		HashSet <ParticleData.Element> selectedelms
			= new HashSet <ParticleData.Element> ();
		/**
		 * Array copy of selectedelms made in InfoPanel.updateInfo; the edit tools loop over this
		 * copy, so any change to the set must be followed by updateInfo before they run.
		 */
		ParticleData.Element [] ea = new ParticleData.Element [0];
		BasicCheckbox mousecheck;
		/**
		 * Set while the control key is held (keyPressed/keyReleased); gates Ctrl+Z and Ctrl+Y and
		 * keeps the selection when an empty spot of the canvas is clicked.
		 */
		boolean b_ctrl = false;
		
		/**
		 * The user's choice from the << / >> button; updateLayout only honours it when the panel
		 * is at least RIGHT_PANEL_LIMIT wide.
		 */
		boolean isrightvisible = true;
		
		/**
		 * Replaced by a fresh dialog each time the edit panel's RANDMIZE button is pressed.
		 */
		RandmizeDialog randdialog = null;
		
		// for text label
		ELabel label_view;
		ELabel label_blend;
		
		/**
		 * Below this width the right column is hidden and its toggle button disabled in
		 * updateLayout.
		 */
		public static final int RIGHT_PANEL_LIMIT = 676;
		
		// Implement of UNDO, REDO
		private List undoBufferList = new ArrayList();
		private int undoPointer;
		private int undoBufferSize = 100;

		/**
		 * Builds every widget at a fixed position first; the bounds are corrected later by
		 * updateLayout.
		 */
		Panel() {
			setRect(0, 0, 800, 600);
			border = new Stroke(CosmicStyle.gray4, 1.0f);
			bfill = new Fill(CosmicStyle.gray3);
			
			kc = new ParticleCanvas();
			kc.setRect(8, 56, 360, 340);
			// Passes this panel to the canvas.
			kc.setRootParticle(this);
			add(kc);
			// Key events reaching the panel are also handed to the canvas.
			addKeyListener(kc);
			
			ELabel lbl = new ELabel("FILE");
			lbl.setRect(16, 16, 160, 16);
			add(lbl);
			file = new ResourceField(KWTApp.res.getRoot(), 1);
			file.setRect(80, 16, 184, 16);
			add(file);
			
			save = new FlatButton("SAVE");
			save.setRect(268, 16, 56, 16);
			add(save);
			
			btn_rightpanel = new FlatButton("<<");
			btn_rightpanel.setRect(332, 16, 28, 16);
			btn_rightpanel.addActionListener(this);
			add(btn_rightpanel);
			
			viewreset = new FlatButton("VIEW RESET");
			viewreset.setRect(16, 66, 108, 16);
			add(viewreset);
			
			label_view = new ELabel("VIEW");
			label_view.setRect(400, 16, 64, 16);
			add(label_view);
			
			view = new ResourceField(KWTApp.res.getRoot(), 1);
			view.setRect(464, 16, 184, 16);
			add(view);
			
			label_blend = new ELabel("BLEND");
			label_blend.setRect(400, 40, 64, 16);
			add(label_blend);
			
			blend = new BasicComboBox();
			blend.addItem("OFF");
			blend.addItem("BLEND");
			blend.addItem("ADD");
			blend.addItem("MULT");
			blend.addItem("ALPHA_ADD");
			blend.setRect(464, 40, 128, 16);
			add(blend);
			
			matpanel = new MaterialPanel();
			matpanel.setRect(384, 80, 304, 116);
			add(matpanel);
			
			ptctoolpanel = new ParticleToolPanel();
			ptctoolpanel.setRect(384, 200, 304, 196);
			add(ptctoolpanel);
			
			oppanel = new OperationPanel();
			oppanel.setRect(8, 400, 360, 32);
			add(oppanel);

			infopanel = new InfoPanel();
			infopanel.setRect(8, 425, 360, 48);
			add(infopanel);
			
			bgchange = new BGChangePanel();
			bgchange.setRect(384, 410, 360, 68);
			add(bgchange);
			
			mousecheck = new BasicCheckbox("MOUSE MOVE");
			mousecheck.setRect(292, 66, 104, 24);
			add(mousecheck);
			
			file.addActionListener(this);
			save.addActionListener(this);
			view.addActionListener(this);
			viewreset.addActionListener(this);
			
			blend.addItemListener(this);
			
			// Starts on an empty ParticleData rooted at the resource root; setData must come last
			// because it writes into view, matpanel, blend, kc, infopanel and ptctoolpanel, which
			// all have to exist by now.
			ParticleData pd = new ParticleData();
			pd.setResource(KWTApp.res.getRoot());
			setData(pd);
			
			// The panel listens to its own keys for the shortcuts in keyPressed and keyReleased.
			addKeyListener(this);
		}
		
		/**
		 * Offers a save dialog filtered to ".ptc", preset to the loaded file's directory and name
		 * when one is loaded. The dialog's choice is read as soon as show returns, and nothing is
		 * saved unless both a directory and a file name were chosen.
		 */
		public void saveData() {
			ArchiveDialog dialog = new BasicArchiveDialog(
				"SAVE PARICLE",
				KWTApp.res.getRoot(),
				0
			);
			dialog.setBranch(".ptc");
			if (this.file.getResource() != null) {
				dialog.setDir(this.file.getResource());
				dialog.setFile(this.file.getResource().getName());
			}
			dialog.show((Container)this.getRootContainer(), null);
			if (dialog.getSelectedDir() != null
				&& dialog.getSelectedFile() != null) {
				// The file field shows the new path only once the save succeeded; a failed save
				// keeps the old one.
				try {
					dialog.saveResource(this.data);
					// The stored path is the chosen directory path, a "/" and the file name, e.g.
					// dir "/fx" and file "spark.ptc" give "/fx/spark.ptc".
					this.file.setText(
						dialog.getSelectedDir().getPath() + "/" +
						dialog.getSelectedFile()
					);
					this.file.updateLayout();
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		/**
		 * Under the paint lock: swaps the data, refreshes its derived values, pushes view,
		 * materials and blend into the widgets, rebuilds the model and hands it to the canvas. The
		 * selection is cleared because its elements belong to the old data, and the info and edit
		 * panels are refreshed to match.
		 */
		void setData(ParticleData d) {
			synchronized (KWTManager.PAINT_LOCK) {
				data = d;
				data.updateParams();
				view.setText(data.view);
				matpanel.setData(d.matlist);
				blend.setSelectedIndex(d.blend);
				remake();
				kc.model.setModel(model);
				selectedelms.clear();
				infopanel.updateInfo();
				ptctoolpanel.panel_edit.updateSels();
			}
		}
		
		public void updateLayout() 
		{
			// Nothing is placed while kc is still null, that is, before the constructor has
			// created the widgets.
			if (kc != null) {
				mousecheck.setRect(140, 45, 104, 24);
				viewreset.setRect(16, 50, 108, 16);
				
				if (bnd.w < RIGHT_PANEL_LIMIT) {
					kc.setRect(8, 76, bnd.w-16, bnd.h-160);
					setVisibleRightPanel(false);
					btn_rightpanel.setText("\u00d7");
					btn_rightpanel.setEnabled(false);
				}else if(isVisibleRightPanelFlg() == true){
					setVisibleRightPanel(true);
					btn_rightpanel.setText("<<");
					btn_rightpanel.setEnabled(true);
					kc.setRect(8, 76, bnd.w-336, bnd.h-160);
					label_view.setRect(bnd.w-296, 16, 64, 16);
					label_blend.setRect(bnd.w- 296, 40, 64, 16);
					view.setRect(bnd.w-232, 16, 184, 16);
					blend.setRect(bnd.w-232, 40, 128, 16);
					matpanel.setRect(bnd.w-312, 80, 304, 116);
					ptctoolpanel.setRect(bnd.w-312, 200, 304, 196);
					bgchange.setRect(bnd.w-312,410, 360, 68);
				}else{
					kc.setRect(8, 56, bnd.w-16, bnd.h-160);
					btn_rightpanel.setText(">>");
					btn_rightpanel.setEnabled(true);
				}
				
				oppanel.setRect(8, bnd.h-80, 360, 32);
				infopanel.setRect(8, bnd.h-55, 360, 48);
			}
		}
		
		/**
		 * Lets the canvas recompute its own matrix after the container has updated its own.
		 */
		public void updateMatrix() {
			super.updateMatrix();
			if (kc != null) kc.updateMatrix();
		}
		/**
		 * Clears to a dark grey, then restarts the model when it has finished and LOOP is checked;
		 * looping is therefore driven by repaints, not by a timer.
		 */
		public void paint(KWTGraphics g) {
			g.setFill(0x555555FF);
			g.fillRect(0, 0, bnd.w, bnd.h, 0);
			
			if (!model.isAlive() && oppanel.loop.isSelected()) {
				model.start();
			}
			super.paint(g);
		}
		
		/**
		 * Dispatches by source. A file pick loads its content, tags the event "open_" plus the
		 * path and records an undo snapshot; save does the same tagging after saveData; a view
		 * change stores the text and rebuilds the model; view reset resets the camera and
		 * reapplies the rotation chosen in the canvas's view selector; the << / >> button toggles
		 * the right column.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == file) {
				setData((ParticleData)file.getResource().getContent());
				String str = file.getText();
				e.setArgument("open_" + str);
				// Taken after setData, so the first snapshot is the state just loaded.
				updateUndoBuffer();
			} else if (e.getSource() == save) {
				saveData();
				String str = file.getText();
				e.setArgument("open_" + str);
			} else if (e.getSource() == view) {
				data.view = view.getText();
				remake();
			}else if(e.getSource() == viewreset){
				kc.resetMoveCamera();
				kc.setRotation(kc.viewselect.getSelectedIndex());
			}else if(e.getSource() == btn_rightpanel){
				changeRightPanel();
			}
		}
		public void adjustmentValueChanged(AdjustmentEvent e) {
		}
		/**
		 * A blend change only updates the live model; the model is not rebuilt.
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getSource() == blend) {
				updateParams();
			}
		}
		/**
		 * Builds a new ParticleModel from data, gives it to the canvas, queues its GL registration
		 * through GLRegistry.registerProc and starts it, all under the paint lock.
		 */
		void remake() {
			synchronized (KWTManager.PAINT_LOCK) {
				model = new ParticleModel(data);
				kc.model.setModel(model);
				GLRegistry.registerProc(new GLRunnable(){
					// The runnable reads the field model when it runs, so it registers whatever
					// model the panel holds at that moment, not a copy taken here.
					public void run(GLGraphics g){
						model.register(g);
					}
				});
				model.start();
			}
		}
		/**
		 * Copies the combo index into data.blend so it is saved with the data, then applies it to
		 * the live model.
		 */
		void updateParams() {
			synchronized (KWTManager.PAINT_LOCK) {
				data.blend = blend.getSelectedIndex();
				model.setBlend(data.blend);
			}
		}
		
		/**
		 * Shows or hides the whole right column; btn_rightpanel is not part of it, so the toggle
		 * itself stays visible.
		 */
		private void setVisibleRightPanel(boolean b) {
			label_view.setVisible(b);
			label_blend.setVisible(b);
			view.setVisible(b);
			blend.setVisible(b);
			matpanel.setVisible(b);
			ptctoolpanel.setVisible(b);
			bgchange.setVisible(b);
		}
		
		public boolean isVisibleRightPanelFlg() {
			return isrightvisible;
		}

		public void setVisibleRightPanelFlg(boolean b) {
			this.isrightvisible = b;
		}
		
		/**
		 * Has no effect below RIGHT_PANEL_LIMIT, where updateLayout has already disabled the
		 * button. Otherwise it flips the flag, the column's visibility, the canvas width and the
		 * arrow text together.
		 */
		private void changeRightPanel() {
			
			if (bnd.w >= RIGHT_PANEL_LIMIT) {
				if (isVisibleRightPanelFlg()) {
					setVisibleRightPanel(false);
					setVisibleRightPanelFlg(false);
					kc.setRect(8, 56, bnd.w-16, bnd.h-160);
					btn_rightpanel.setText(">>");
				}else{
					setVisibleRightPanel(true);
					setVisibleRightPanelFlg(true);
					kc.setRect(8, 56, bnd.w - 336, bnd.h - 160);
					btn_rightpanel.setText("<<");
				}
			}
		}

		protected boolean processMouseEvent(MouseEvent e) {
			switch (e.getID()) {
			// Taking focus on a press lets the keyboard shortcuts in keyPressed reach this panel.
			case 501: // mouse pressed
				requestFocus();
				break;
			}
			return super.processMouseEvent(e);
		}

		/**
		 * Runs each shortcut under the paint lock. Space restarts the effect, Enter generates with
		 * the PARTICLE INIT settings even when the edit tab is shown, X deletes the selection, A
		 * toggles select-all, and Z / Y undo and redo only while control is held.
		 */
		public void keyPressed(KeyEvent e) {
			synchronized (KWTManager.PAINT_LOCK) {
				switch (e.getKeyCode()) {
				case 32: // space
					model.start();
					break;
				case 17: // control
					b_ctrl = true;
					break;
				case 10: // enter
					ptctoolpanel.panel_init.generateElms();
					break;
				case 88: // X
					ptctoolpanel.panel_edit.deleteElms();
					break;
				case 65: // A
					// Compares counts only: with 5 elements and 2 selected all 5 get added; with
					// all 5 selected the set is cleared.
					if (data.elmnum != selectedelms.size()) {
						for (int i = 0; i < data.elmnum; i++)
							selectedelms.add(data.elms[i]);
					} else {
						selectedelms.clear();
					}
					infopanel.updateInfo();
					ptctoolpanel.panel_edit.updateSels();			
					break;
					
					//Implemnt UNDO, REDO
				case 90: // Z
					if(b_ctrl){
						processUndo();
					}
					break;
				case 89: // Y
					if(b_ctrl){
						processRedo();
					}
					break;
				}
			}
		}
		public void keyReleased(KeyEvent e) {
			int key = e.getKeyCode();
			switch(key){
			case 17: // control
				// Releasing control ends the Ctrl+Z / Ctrl+Y window and the keep-selection
				// behaviour of canvas clicks.
				b_ctrl = false;
				break;
			}
		}
		
		/**
		 * UndoBufferを初期化します
		 */
		public void clearUndoBuffer(){
			// After the reset the call below stores the current state as the only entry, with the
			// pointer at 0.
			undoBufferList.clear();
			undoPointer = 0;
			updateUndoBuffer();
		}
		
		/**
		 * 現在のエディタの状態をUndoバッファに記憶します。
		 * 現在の位置より先にbufferがあるときは、それを削除します。（一直線の履歴にするため）<br>
		 * Undoバッファのサイズをオーバーしているばあいは一番古いデータを削除します。<br>
		 */
		public void updateUndoBuffer(){
			// エラーチェック
			if (kc.model.data == null) {
				// With no model data in the canvas nothing is stored and the list and pointer stay
				// as they were.
				return;
			}
			// サイズを縮めるとき
			for(int i=0;i<undoPointer;i++){
				// Drops the entries newer than the current state: with the pointer at 2, indexes 0
				// and 1 (the redo states) go and the current state moves to index 0.
				undoBufferList.remove(0);
			}
			undoPointer = 0;
			// Writes the canvas model data first and the canvas param second into one byte array;
			// restoreModelData reads them back in the same order.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try{
				ExternalizerOutputStream oos = new ExternalizerOutputStream(baos);
				oos.writeObject(kc.model.data);
				oos.writeObject(kc.param);
				oos.flush();
				byte[] buff = baos.toByteArray();
				// The new snapshot goes in front, becoming index 0 and the state the pointer (now
				// 0) points at.
				undoBufferList.add(0, buff);
				oos.close();
			}catch(IOException e){
				// Failures surface as an unchecked exception instead of being passed on as
				// IOException.
				throw new RuntimeException(e);
			}
			// サイズがオーバーした場合、一番古い要素を削除
			if(undoBufferList.size() > undoBufferSize){
				// At the cap of 100, the 101st snapshot pushes the oldest one off the end.
				undoBufferList.remove(undoBufferList.size()-1);
			}
		}
		
		/**
		 * 一つ前の状態へ移動します
		 */
		public void processUndo() {
			// 履歴がないので帰る
			if (undoBufferList.size() <= undoPointer+1) {
				// Undo needs an entry one step older than the pointer; e.g. a list of 1 with the
				// pointer at 0 has nothing older.
				return;
			}
			// Moving the pointer up goes one snapshot older; redo walks it back toward 0.
			undoPointer++;
			byte[] buff = (byte[])undoBufferList.get(undoPointer);
			restoreModelData(buff);
		}

		/**
		 * 一つ後の状態へ移動します
		 */
		public void processRedo() {
			// Pointer 0 is the newest snapshot, so there is nothing to redo.
			if (undoPointer == 0) {
				return;
			}
			undoPointer--;
			byte[] buff = (byte[])undoBufferList.get(undoPointer);
			restoreModelData(buff);
		}

		/**
		 * Deserializes the data and param outside the lock, then under the paint lock hands the
		 * canvas its own current model again and repaints so the replaced fields are drawn.
		 */
		private void restoreModelData(byte[] buff) {
			try{
				ExternalizerInputStream ois = new ExternalizerInputStream(new ByteArrayInputStream(buff));
				kc.model.data = (ScriptModelData)ois.readObject();
				kc.param = ois.readObject();
			} catch(IOException e){
				throw new RuntimeException(e);
			} catch(ClassNotFoundException e){
				throw new RuntimeException(e);
			}
			synchronized (KWTManager.PAINT_LOCK) {
				kc.model.setModel(kc.model.getModel());
				kc.repaint();
			}
		}			

		/**
		 * Holds START and two checkboxes; loop is read by Panel.paint and showinfo by
		 * ParticleCanvas.drawModel, which poll them rather than react to their events here.
		 */
		class OperationPanel extends Container {
			FlatButton start = new FlatButton("START");
			BasicCheckbox loop;
			BasicCheckbox showinfo;
			OperationPanel() {
				start.setRect(8, 8, 104, 16);
				add(start);
				loop = new BasicCheckbox("LOOP");
				loop.setRect(120, 8, 64, 16);
				add(loop);
				showinfo = new BasicCheckbox("SHOW INFO");
				showinfo.setRect(200, 8, 120, 16);
				showinfo.setSelected(true);
				add(showinfo);
				
				start.addActionListener(this);
				loop.addActionListener(this);
				showinfo.addActionListener(this);
			}
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == start) {
					// Restarts the effect under the paint lock so a paint in progress does not see
					// a half-reset model.
					synchronized (KWTManager.PAINT_LOCK) {
						model.start();
					}
				}
			}
			
		}
		
		class InfoPanel extends Container {
			ELabel total = new ELabel("");
			ELabel selected;
			InfoPanel() {
				total.setRect(8, 8, 128, 16);
				selected = new ELabel("");
				selected.setRect(144, 8, 128, 16);
				add(total);
				add(selected);
			}
			/**
			 * Refreshes the total and selected counts and rebuilds ea; every selection change
			 * passes through here before ParticleEditPanel.updateSels, which reads ea[0].
			 */
			void updateInfo() {
				total.setText("TOTAL:"+data.elmnum);
				selected.setText("SELECTED:"+selectedelms.size());
				repaint();
				
				// The snapshot follows HashSet iteration order, so ea[0] is not necessarily the
				// element clicked first.
				ea = (ParticleData.Element[])(selectedelms.toArray(new ParticleData.Element[0]));
			}
		}

		/**
		 * Edits the data's material list through four strips, one each for colour, rotation, size
		 * and texture frame. Each strip has 9 key positions, key i sitting at i / 8 along the
		 * timeline, and a has* flag array tells which keys are set.
		 */
		class MaterialPanel extends Container {
			ParticleData.MaterialList matlist;
			ColorTransPanel color;
			RotTransPanel rot;
			SizeTransPanel size;
			TexFrmTransPanel texfrm;
			Fill backfill = CosmicStyle.gray1fill;
			
			MaterialPanel() {
				ELabel lbl;
				lbl = new ELabel("COLOR");
				lbl.setRect(8, 12, 80, 16);
				add(lbl);
				lbl = new ELabel("ROT");
				lbl.setRect(8, 40, 80, 16);
				add(lbl);
				lbl = new ELabel("SIZE");
				lbl.setRect(8, 64, 80, 16);
				add(lbl);
				lbl = new ELabel("ANIME");
				lbl.setRect(8, 88, 80, 16);
				add(lbl);

				color = new ColorTransPanel();
				color.setRect(88, 8, 160, 26);
				add(color);
				rot = new RotTransPanel();
				rot.setRect(88, 40, 160, 18);
				add(rot);
				size = new SizeTransPanel();
				size.setRect(88, 64, 160, 18);
				add(size);
				texfrm = new TexFrmTransPanel();
				texfrm.setRect(88, 88, 160, 18);
				add(texfrm);
			}
			/**
			 * Keeps a reference only, so strip edits write straight into the loaded data's
			 * material list.
			 */
			public void setData(ParticleData.MaterialList l) {
				matlist = l;
			}
			
			/**
			 * Draws the colour track as two smooth quad strips: RGB in the top band and alpha as
			 * grey below. Only keyed positions emit vertices, so unset keys are bridged by the
			 * shading between their set neighbours. With a 160-wide strip, dx = 158 / 8 = 19.75,
			 * so key 8 sits at x = 159.
			 */
			class ColorTransPanel extends TransPanel {
				public void paint(KWTGraphics g) {
					g.setFill(backfill);
					g.fillRect(0, 0, bnd.w, bnd.h, 0);
					float dx = (bnd.w - 2) / 8.0f;
					g.kglShadeModel(KGL_SMOOTH);
					
					g.kglBegin(KGL_QUAD_STRIP);
					for (int i = 0; i < 9; i++) {
						if (matlist.hascol[i]) {
							g.kglColor3f(matlist.ma[i].R, matlist.ma[i].G, matlist.ma[i].B);
							g.kglVertex2f(1 + dx * i, 1);
							g.kglVertex2f(1 + dx * i, 12);
						}
					}
					g.kglEnd();
					
					g.kglBegin(KGL_QUAD_STRIP);
					for (int i = 0; i < 9; i++) {
						if (matlist.hascol[i]) {
							g.kglColor3f(matlist.ma[i].A, matlist.ma[i].A, matlist.ma[i].A);
							g.kglVertex2f(1 + dx * i, 13);
							g.kglVertex2f(1 + dx * i, 18);
						}
					}
					g.kglEnd();
					super.paint(g);
				}
				boolean isMasked(int i) {
					return matlist.hascol[i];
				}
				/**
				 * Opens a colour popup near the clicked key, filled from the material interpolated
				 * at i / 8 (key 4 reads 0.5), so an unset key starts from the blended value. After
				 * the popup closes, REMOVE clears the key unless it is key 0 or 8; otherwise every
				 * channel is stored as slider / 255, e.g. 128 becomes about 0.502, and the key is
				 * marked set.
				 */
				void selected(int i) {
					float dx = (bnd.w - 2) / 8.0f;
					// Marker x is clamped into the strip, as the base class does for its yellow
					// line.
					float x = Math.max(1, 1 + selx * dx);
					x = Math.min(bnd.w-1, x);
					ParticleData.Material m = matlist.interpolate(i / 8.0f, new ParticleData.Material());
					KWTMatrix mat = getGlobalMatrix(new KWTMatrix());
					Rect2D r = mat.transform(new Rect2D(-8 + x, -48, 179, 122));
					r.x = Math.min(r.x, 517); // Windowハミ出し対策
					PColorPanel cp = new PColorPanel(m.R, m.G, m.B, m.A, m.L, true);
					cp.setRect(r.x, r.y, r.w, r.h);
					cp.show((Container)getRootContainer(), null);
					// Keys 0 and 8 are never cleared by this editor, so both ends of the track
					// stay keyed.
					if (cp.isremove && i != 0 && i != 8) {
						matlist.hascol[i] = false;
					} else {
						matlist.ma[i].R = cp.rs.getValue() / 255.0f;
						matlist.ma[i].G = cp.gs.getValue() / 255.0f;
						matlist.ma[i].B = cp.bs.getValue() / 255.0f;
						matlist.ma[i].A = cp.as.getValue() / 255.0f;
						matlist.ma[i].L = cp.ls.getValue() / 255.0f;
						matlist.hascol[i] = true;
					}
					// Re-derives the list's values after the edit, before the strip is repainted.
					matlist.updateParams();
					repaint();
				}
			}
			class RotTransPanel extends TransPanel {
				public void paint(KWTGraphics g) {
					float dx = (bnd.w - 2) / 8.0f;
					g.setFill(backfill);
					g.fillRect(0, 0, bnd.w, bnd.h, 0);
					
					g.kglBegin(KGL_QUAD_STRIP);
					for (int i = 0; i < 9; i++) {
						if (matlist.hasrot[i]) {
							// Maps rotation to grey as 0.5 + rot / 720: 0 is mid grey, 360 gives
							// 1.0 and -360 gives 0.
							float v = 0.5f + matlist.ma[i].rot / 720f;
							g.kglColor3f(v, v, v);
							g.kglVertex2f(1 + dx * i, 1);
							g.kglVertex2f(1 + dx * i, 10);
						}
					}
					g.kglEnd();
					super.paint(g);
				}
				boolean isMasked(int i) {
					return matlist.hasrot[i];
				}
				/**
				 * Same flow as the colour key editor, but with a small numeric popup seeded from
				 * the interpolated rotation at i / 8; REMOVE clears the key except at the two
				 * ends.
				 */
				void selected(int i) {
					float dx = (bnd.w - 2) / 8.0f;
					float x = Math.max(1, 1 + selx * dx);
					x = Math.min(bnd.w-1, x);
					ParticleData.Material m = matlist.interpolate(i / 8.0f, new ParticleData.Material());
					KWTMatrix mat = getGlobalMatrix(new KWTMatrix());
					Rect2D r = mat.transform(new Rect2D(-8 + x, -8, 88, 56));
					r.x = Math.min(r.x, 552); // Windowハミ出し対策
					DragFieldWindow cp = new DragFieldWindow();
					cp.setFixParam(0.5f, 2, -1080, 1080);
					cp.setValue(m.rot);
					cp.setRect(r.x, r.y, r.w, r.h);
					cp.show((Container)getRootContainer(), null);
					if (cp.isremove && i != 0 && i != 8) {
						matlist.hasrot[i] = false;
					} else {
						matlist.ma[i].rot = cp.getValue();
						matlist.hasrot[i] = true;
					}
					matlist.updateParams();
					repaint();
				}
			}
			class SizeTransPanel extends TransPanel {
				public void paint(KWTGraphics g) {
					float dx = (bnd.w - 2) / 8.0f;
					g.setFill(backfill);
					g.fillRect(0, 0, bnd.w, bnd.h, 0);
					
					g.kglBegin(KGL_QUAD_STRIP);
					for (int i = 0; i < 9; i++) {
						if (matlist.hassize[i]) {
							// Size maps straight to grey, e.g. a size of 0.5 draws half grey.
							float v = 0.0f + matlist.ma[i].size / 1.0f;
							g.kglColor3f(v, v, v);
							g.kglVertex2f(1 + dx * i, 1);
							g.kglVertex2f(1 + dx * i, 10);
						}
					}
					g.kglEnd();
					super.paint(g);
				}
				boolean isMasked(int i) {
					return matlist.hassize[i];
				}
				/**
				 * Opens the numeric popup for the size key, seeded from the interpolated size;
				 * ends 0 and 8 cannot be removed.
				 */
				void selected(int i) {
					float dx = (bnd.w - 2) / 8.0f;
					float x = Math.max(1, 1 + selx * dx);
					x = Math.min(bnd.w-1, x);
					ParticleData.Material m = matlist.interpolate(i / 8.0f, new ParticleData.Material());
					KWTMatrix mat = getGlobalMatrix(new KWTMatrix());
					Rect2D r = mat.transform(new Rect2D(-8 + x, -8, 88, 56));
					r.x = Math.min(r.x, 552); // Windowハミ出し対策
					DragFieldWindow cp = new DragFieldWindow();
					cp.setFixParam(0.001f, 5000, 0.001f, 1f);
					cp.setValue(m.size);
					cp.setRect(r.x, r.y, r.w, r.h);
					cp.show((Container)getRootContainer(), null);
					if (cp.isremove && i != 0 && i != 8) {
						matlist.hassize[i] = false;
					} else {
						matlist.ma[i].size = cp.getValue();
						matlist.hassize[i] = true;
					}
					matlist.updateParams();
					repaint();
				}
			}
			class TexFrmTransPanel extends TransPanel {
				public void paint(KWTGraphics g) {
					float dx = (bnd.w - 2) / 8.0f;
					g.setFill(backfill);
					g.fillRect(0, 0, bnd.w, bnd.h, 0);
					
					g.kglBegin(KGL_QUAD_STRIP);
					for (int i = 0; i < 9; i++) {
						if (matlist.hastexfrm[i]) {
							// Texture frame maps straight to grey like size.
							float v = 0.0f + matlist.ma[i].texfrm / 1.0f;
							g.kglColor3f(v, v, v);
							g.kglVertex2f(1 + dx * i, 1);
							g.kglVertex2f(1 + dx * i, 10);
						}
					}
					g.kglEnd();
					super.paint(g);
				}
				boolean isMasked(int i) {
					return matlist.hastexfrm[i];
				}
				/**
				 * Opens the numeric popup for the texture-frame key, seeded from the interpolated
				 * value; ends 0 and 8 cannot be removed.
				 */
				void selected(int i) {
					float dx = (bnd.w - 2) / 8.0f;
					float x = Math.max(1, 1 + selx * dx);
					x = Math.min(bnd.w-1, x);
					ParticleData.Material m = matlist.interpolate(i / 8.0f, new ParticleData.Material());
					KWTMatrix mat = getGlobalMatrix(new KWTMatrix());
					Rect2D r = mat.transform(new Rect2D(-8 + x, -8, 88, 56));
					r.x = Math.min(r.x, 552); // Windowハミ出し対策
					DragFieldWindow cp = new DragFieldWindow();
					cp.setFixParam(0.05f, 10, 0, 100f);
					cp.setValue(m.texfrm);
					cp.setRect(r.x, r.y, r.w, r.h);
					cp.show((Container)getRootContainer(), null);
					if (cp.isremove && i != 0 && i != 8) {
						matlist.hastexfrm[i] = false;
					} else {
						matlist.ma[i].texfrm = cp.getValue();
						matlist.hastexfrm[i] = true;
					}
					matlist.updateParams();
					repaint();
				}
			}
		}
		/**
		 * Base strip shared by the four tracks: paints 9 key markers along the bottom, white where
		 * isMasked reports a set key and grey elsewhere, plus a yellow line at the key under the
		 * mouse. Subclasses paint their track first and call this paint last, so the markers land
		 * on top.
		 */
		class TransPanel extends Component {
			boolean mousein;
			int selx;
			Fill selfill = new Fill(255, 225, 55, 255);
			public void paint(KWTGraphics g) {
				float dx = (bnd.w - 2) / 8.0f;
				g.kglBegin(KGL_QUADS);
				for (int i = 0; i < 9; i++) {
					if (isMasked(i)) {
						g.kglColor3f(1, 1, 1);
					} else {
						g.kglColor3f(0.4f, 0.4f, 0.4f);
					}
					// Marker i spans half a step either side of its key: with dx 19.75, key 2
					// covers about x 30.6 to 49.4.
					float x1 = Math.max(1, 1 + (i - 0.5f) * dx);
					float x2 = Math.min(bnd.w - 1, dx + (i -  0.5f) * dx);
					g.kglVertex2f(x1, bnd.h - 7);
					g.kglVertex2f(x1, bnd.h - 1);
					g.kglVertex2f(x2, bnd.h - 1);
					g.kglVertex2f(x2, bnd.h - 7);
				}
				g.kglEnd();
				if (mousein) {
					float x = Math.max(1, 1 + selx * dx);
					x = Math.min(bnd.w - 1, x);
					g.setFill(selfill);
					g.fillRect(x - 1, 0, 2, bnd.h, 0);
				}
			}
			boolean isMasked(int i) {
				return false;
			}
			/**
			 * Only events aimed at this strip are handled; all events still go on to the base
			 * class.
			 */
			protected boolean processMouseEvent(MouseEvent e) {
				if (e.getSource() == this) {
					float dx;
					switch (e.getID()) {
					case 500:
					case 503:
					case 504:
						dx = (bnd.w - 2) / 8.0f;
						// Rounds the mouse x to the nearest key: x = 50 with dx 19.75 gives 49 /
						// 19.75 + 0.5 ≈ 2.98, truncated to key 2.
						selx = (int)((e.getX() - 1) / dx + 0.5f);
						repaint();
						break;
					case 506:
						// This event id also turns on the yellow line and the next one turns it
						// off.
						mousein = true;
						dx = (bnd.w - 2) / 8.0f;
						selx = (int)((e.getX() - 1) / dx + 0.5f);
						repaint();
						break;
					case 507:
						mousein = false;
						repaint();
						break;
					case 501:
						// Only keys 0 to 8 are edited; a press far enough right of the strip
						// yields 9 or more and is ignored.
						if (selx >= 0 && selx < 9) selected(selx);
						break;
					}
				}
				return super.processMouseEvent(e);
			}
			/**
			 * Does nothing here; each track subclass opens its own editor.
			 */
			void selected(int i) {
			}
		}		
		
		/**
		 * Colour popup with an extra L slider and a drag field kept in step both ways, plus a
		 * REMOVE button whose flag the caller reads after show returns.
		 */
		static class PColorPanel extends ColorButton.ColorPanel {
			FlatButton remove;
			boolean isremove = false;
			Slider ls;
			DragField lf;
			PColorPanel(float _r, float _g, float _b, float _a, float _l, boolean showa) { 
				super(_r, _g, _b, _a, showa);

				ELabel lbl = new ELabel("L");
				lbl.setAlignment(0);
				lbl.setColor(KWTColor.bgray3);
				lbl.setRect(35, 76, 16, 16);
				// The L label is added only when alpha is shown, while the slider and field are
				// always added.
				if (showa) add(lbl);
				
				ls = new BasicSlider(1, 1, 255, (int)(_l * 255));
				ls.setRect(51, 74, 80, 14);
				add(ls);
				lf = new DragField();
				lf.setFixParam(0.002f, 100, 0, 1f);
				lf.setValue(_l);
				lf.dynamicChange(true);
				lf.setRect(131, 74, 45, 13);
				add(lf);
				
				remove = new FlatButton("REMOVE");
				remove.setRect(40, 98, 72, 16);
				add(remove);
				
				remove.addActionListener(this);
				ls.addAdjustmentListener(this);
				lf.addActionListener(this);
			}
			/**
			 * REMOVE sets the flag and closes; an edit in the L field moves the slider to field ×
			 * 255, e.g. 0.5 sets 127 after truncation. Every event then reaches the base panel.
			 */
			public void actionPerformed(ActionEvent e) {
				Object o = e.getSource();
				if (o == remove) {
					isremove = true;
					end();
				} else if (o == lf) {
					ls.setValue((int)(lf.getValue() * 255));
				}
				super.actionPerformed(e);
			}
			public void adjustmentValueChanged(AdjustmentEvent e) {
				Object o = e.getSource();
				if (o == ls) {
					// Slider to field is the reverse mapping, value / 255, e.g. 51 gives 0.2.
					lf.setValue(((Slider)e.getSource()).getValue() / 255f);
				}
				super.adjustmentValueChanged(e);
			}
		}
		/**
		 * Modal popup with one drag field and REMOVE; the key editors read getValue and isremove
		 * once show returns.
		 */
		static class DragFieldWindow extends Window {
			DragField df;
			FlatButton remove;
			boolean isremove = false;
			Fill backfill = CosmicStyle.gray3fill;
			/**
			 * Passes false to the DragField, as the default.
			 */
			DragFieldWindow() { this(false); }
			DragFieldWindow(boolean b) {
				df = new DragField(b);
				df.setRect(8, 8, 72, 16);
				add(df);
				setModal(true);
				
				remove = new FlatButton("REMOVE");
				remove.setRect(8, 32, 72, 16);
				add(remove);
				
				remove.addActionListener(this);
			}
			public void setFixParam(float s, int q, float mi, float ma) {
				df.setFixParam(s, q, mi, ma);
			}
			public void setValue(float v) {
				df.setValue(v);
			}
			public float getValue() {
				return df.getValue();
			}
			public void paint(KWTGraphics g) {
				g.setFill(backfill);
				g.fillRect(0, 0, bnd.w, bnd.h, 0);
				super.paint(g);
			}
			/**
			 * For the two pointer ids here, a hit with x under 32 closes the window and consumes
			 * the event; the other two ids always close it.
			 */
			protected boolean processMouseEvent(MouseEvent e) {
				switch (e.getID()) {
				case 501:
				case 502:
					if (e.getX() < 32) {
						end();
						e.consume();
					}
					break;
				case 16385:
				case 16386:
					end();
					e.consume();
					break;
				}
				return super.processMouseEvent(e);
			}
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == remove) {
					isremove = true;
					end();
				}
			}
		}
		
		/**
		 * Controls the canvas backdrop: background colour, a checker pattern and the grid, each
		 * button pushing its state straight to the canvas.
		 */
		class BGChangePanel extends Container implements ActionListener, ItemListener{

			DrawingFigure bgbackfigure;
			ColorButton2 backcolor;
			Texture BGTexture;
			BasicCheckbox drawcheck, drawgrid;
			float bgt_x, bgt_y;
			
			BGChangePanel(){
				ELabel lbl = new ELabel("BACKCOLOR TOOL:");
				// The title label is added with zero size.
				lbl.setRect(0, 0, 0, 0);
				add(lbl);
				
				ELabel lbl1 = new ELabel("COLOR:");
				lbl1.setRect(8, 20, 100, 16);
				add(lbl1);
				backcolor = new ColorButton2();
				backcolor.setRect(62, 18, 20, 20);
				add(backcolor);

				ELabel lbl2 = new ELabel("CHECK:");
				lbl2.setRect(88, 20, 100, 16);
				add(lbl2);
				
				// The checker preview texture is built and registered with GLRegistry only when
				// the resource's content is an ArrayGLImage.
				Resource res = ResourceManager.getResource("/kwttool/images/bg_check2.agi");
				Object content = res.getContent();
				if (content != null && content instanceof ArrayGLImage) {
					ArrayGLImage agi = (ArrayGLImage)content;
					Texture texture = new GLImageTexture(agi);
					BGTexture = new GCTexture(texture);
					GLRegistry.register(BGTexture);
				}
				bgt_x = 146;
				bgt_y = 18;
				
				drawcheck = new BasicCheckbox("DRAW");
				drawcheck.setRect(172, 20, 62, 16);
				drawcheck.setSelected(false);
				add(drawcheck);
				
				ELabel grid = new ELabel("GRID:");
				grid.setRect(8, 45, 100, 16);
				add(grid);
				
				drawgrid = new BasicCheckbox("DRAW");
				drawgrid.setRect(48, 45, 62, 16);
				drawgrid.setSelected(true);
				add(drawgrid);
					
				bgbackfigure = new DrawingFigure();
				bgbackfigure.setDrawingObject(new Rectangle(0, 13, 280, 52, 2));
				bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
				bgbackfigure.setFill(CosmicStyle.gray3fill);
				
				backcolor.addActionListener(this);
				drawcheck.addActionListener(this);
				drawgrid.addActionListener(this);
			}
			
			/**
			 * Draws the backing rectangle, then the 20 x 20 checker preview at bgt_x, bgt_y, then
			 * the child widgets.
			 */
			public void paint(KWTGraphics g) {
				bgbackfigure.paint(g);
				this.BGTexture.draw(bgt_x, bgt_y, 20, 20, g);
				super.paint(g);
			}
			public void actionPerformed(ActionEvent e){
				if (e.getSource() == backcolor){
					kc.canvas.setBGColor(backcolor.getColor());
				} else if (e.getSource() == drawcheck){
					kc.canvas.setBGCheck(drawcheck.isSelected());
				} else if (e.getSource() == drawgrid){
					kc.setGrid(drawgrid.isSelected());
				}
			}
			
		}
		
		/**
		 * Two toggle tabs in one CheckboxGroup switch between the generate and edit panels, which
		 * share the same rectangle; only visibility changes, so both keep their field values
		 * across switches.
		 */
		class ParticleToolPanel extends Container {
			ToggleButton tab_init;
			ToggleButton tab_edit;
			
			ParticleEditPanel panel_edit;
			GeneratePanel panel_init;
			
			DrawingFigure bgfigure;
			Rectangle bgrect;
			
			ParticleToolPanel() {
				CheckboxGroup group = new CheckboxGroup();
				tab_init = new ToggleButton("PARTICLE INIT", group);
				tab_init.setRect(0, 0, 120, 20);
				tab_init.setSelected(true);
				tab_init.addActionListener(this);
				add(tab_init);
				
				tab_edit = new ToggleButton("PARTICLE EDIT", group);
				tab_edit.setRect(120, 0, 120, 20);
				tab_edit.addActionListener(this);
				add(tab_edit);
				
				panel_init = new GeneratePanel();
				panel_init.setRect(0, 20, 304, 176);
				add(panel_init);
				
				panel_edit = new ParticleEditPanel();
				panel_edit.setRect(0, 20, 304, 176);
				panel_edit.setVisible(false);
				add(panel_edit);
				
				bgfigure = new DrawingFigure();
				bgrect = new Rectangle();
				bgfigure.setDrawingObject(bgrect);
				bgfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1.0f));
				bgfigure.setFill(CosmicStyle.gray2fill);
			}
			
			public void paint(KWTGraphics g) {
				bgfigure.paint(g);
				super.paint(g);
			}
			
			/**
			 * The background box starts below the 20-pixel tab row and fills the rest of the
			 * panel.
			 */
			public void updateLayout() {
				bgrect.set(0, 20, bnd.w, bnd.h - 20, 2);
				bgfigure.setDrawingObject(bgrect);
			}
			
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == tab_init) {
					panel_init.setVisible(true);
					panel_edit.setVisible(false);
				} else if (src == tab_edit) {
					panel_init.setVisible(false);
					panel_edit.setVisible(true);
				}
			}
		}
		
		/**
		 * Edits the selected elements. With one selected, the fields hold that element's absolute
		 * values; with several, the fields act as deltas or factors applied to each, then snap
		 * back to neutral. RotTool adds an interactive rotation that the canvas previews through
		 * getMatrix and shiftedMatrix.
		 */
		class ParticleEditPanel extends Container {
			BasicComboBox route;
			DragField width, height;
			BasicSlider pow;
			DragField start, end;
			DragField xpos, ypos, zpos;
			DragField hrot, prot, brot;
			DragField rotscale;
			RotTool rottool;
			FlatButton delete;
			FlatButton reverse;
			FlatButton copy;
			FlatButton paste;
			ParticleData.Element e_copy = new ParticleData.Element();
			FlatButton randmize;
			ParticleEditPanel() {
				ELabel lbl;
				lbl = new ELabel("ROUTE");
				lbl.setRect(8, 12, 80, 16);
				add(lbl);
				lbl = new ELabel("TIME");
				lbl.setRect(8, 48, 80, 16);
				add(lbl);
				lbl = new ELabel("POS");
				lbl.setRect(8, 64, 80, 16);
				add(lbl);
				lbl = new ELabel("HPB");
				lbl.setRect(8, 80, 80, 16);
				add(lbl);
				lbl = new ELabel("ROT SCALE");
				lbl.setRect(8, 96, 80, 16);
				add(lbl);
				
				route = new BasicComboBox();
				route.getListPanel().setListCellRenderer(new RouteCellRenderer());
				route.addItems(ParticleRoute.getAllRoutes());
				route.getListPanel().setCellHeight(24);
				route.setRect(80, 8, 88, 32);
				add(route);
				width = new DragField();
				width.setFixParam(0.002f, 500, -10, 10);
				width.setValue(0.5f);
				width.setRect(176, 8, 56, 16);
				add(width);
				height = new DragField();
				height.setFixParam(0.002f, 500, -10, 10);
				height.setValue(0.5f);
				height.setRect(240, 8, 56, 16);
				add(height);
				pow = new BasicSlider(0, 10, 5);
				pow.setRect(176, 24, 56, 16);
				add(pow);
				start = new DragField(true);
				start.setFixParam(1, 1, -30000, 30000);
				start.setValue(0);
				start.setRect(80, 48, 56, 16);
				add(start);
				end = new DragField(true);
				end.setFixParam(1, 1, -30000, 30000);
				end.setValue(300);
				end.setRect(152, 48, 56, 16);
				add(end);
				xpos = new DragField();
				xpos.setFixParam(0.002f, 500, -10, 10);
				xpos.setValue(0);
				xpos.setRect(80, 64, 56, 16);
				add(xpos);
				ypos = new DragField();
				ypos.setFixParam(0.002f, 500, -10, 10);
				ypos.setValue(0);
				ypos.setRect(152, 64, 56, 16);
				add(ypos);
				zpos = new DragField();
				zpos.setFixParam(0.001f, 5000, -10, 10);
				zpos.setValue(0);
				zpos.setRect(224, 64, 56, 16);
				add(zpos);
				hrot = new DragField();
				hrot.setFixParam(0.1f, 100, -180, 180);
				hrot.setValue(0);
				hrot.setRect(80, 80, 56, 16);
				add(hrot);
				prot = new DragField();
				prot.setFixParam(0.1f, 100, -180, 180);
				prot.setValue(0);
				prot.setRect(152, 80, 56, 16);
				add(prot);
				brot = new DragField();
				brot.setFixParam(0.1f, 100, -360, 360);
				brot.setValue(0);
				brot.setRect(224, 80, 56, 16);
				add(brot);
				rotscale = new DragField();
				rotscale.setFixParam(0.01f, 100, -2, 2);
				rotscale.setValue(1);
				rotscale.setRect(128, 96, 56, 16);
				add(rotscale);
				rottool = new RotTool();
				rottool.setRect(20, 116, 32, 24);
				add(rottool);
				delete = new FlatButton("DELETE");
				delete.setRect(144, 128, 74, 14);
				add(delete);
				reverse = new FlatButton("REVERSE");
				reverse.setRect(144, 114, 74, 14);
				add(reverse);
				
				reverse.addActionListener(this);
				
				copy = new FlatButton("COPY");
				copy.setRect(70, 114, 74, 14);
				add(copy);
				
				copy.addActionListener(this);
				
				paste = new FlatButton("PASTE");
				paste.setRect(70, 128, 74, 14);
				add(paste);
				
				paste.addActionListener(this);
				
				randmize = new FlatButton("RANDMIZE");
				randmize.setRect(218, 128, 78, 14);
				add(randmize);
				
				randmize.addActionListener(this);
				
				delete.addActionListener(this);
				route.addItemListener(this);
				pow.addAdjustmentListener(this);
				width.addActionListener(this);
				height.addActionListener(this);
				start.addActionListener(this);
				end.addActionListener(this);
				xpos.addActionListener(this);
				ypos.addActionListener(this);
				zpos.addActionListener(this);
				hrot.addActionListener(this);
				prot.addActionListener(this);
				brot.addActionListener(this);
				rotscale.addActionListener(this);
			}
			/**
			 * Every source other than the buttons, i.e. each drag field, calls updateElms, so a
			 * field change is written to the selection at once.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == delete) {
					deleteElms();
				} else if (e.getSource() == reverse) {
					revaseElms();
				} else if (e.getSource() == copy) {
					copyElm();
				} else if (e.getSource() == paste) {
					pasteElms();
				} else if (e.getSource() == randmize) {
					createranddialog();
				}else {
					updateElms();
				}
			}
			public void itemStateChanged(ItemEvent e) {
				if (e.getSource() == route) {
					updateElms();
				}
			}
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (e.getSource() == pow) {
					updateElms();
				}
			}
			/**
			 * With several elements selected, the field values are applied as shifts; with exactly
			 * one they are written as absolute values; with none nothing happens.
			 */
			void updateElms() {
				synchronized (KWTManager.PAINT_LOCK) {
					if (selectedelms.size() > 1) {
						shiftAll();
					} else if (selectedelms.size() == 1) {
						updateElement(ea[0]);
					}
				}
			}
			/**
			 * Builds the preview matrix for one element under a pending shift: the RotTool
			 * rotation, a move to the element position plus the field offsets, a fixed -π/2 pitch,
			 * the element's HPB plus the field offsets in radians with an extra half turn on
			 * pitch, then a scale by minus the scaled height on x and y and the scaled width on z.
			 * E.g. h = 30 with hrot = 15 gives a heading of 45 / 180 π = π/4.
			 */
			Matrix  shiftedMatrix(ParticleData.Element e, Matrix m) {
				m.init();
				addq.rotate(m, m);
				m.translate(e.x + xpos.getValue(), e.y + ypos.getValue(), e.z + zpos.getValue());
				Quaternion q0 = Quaternion.getHPBQuaternion(0, (float)-Math.PI/2f, 0, q_1);
				q0.rotate(m, m);
				Quaternion q = Quaternion.getHPBQuaternion(
					(e.h + hrot.getValue()) / 180f * (float)Math.PI,
					((e.p + prot.getValue()) / 180f + 0.5f) * (float)Math.PI,
					(e.b + brot.getValue()) / 180f * (float)Math.PI, q_2);
				q.rotate(m, m);
				m.scale(
					-(e.height * height.getValue()),
					-(e.height * height.getValue()),
					(+e.width * width.getValue()));
				return m;
			}
			/**
			 * Scratch objects reused across calls so building matrices every frame does not
			 * allocate; getHPBQuaternion writes into q_1 and q_2.
			 */
			Quaternion q_1 = new Quaternion(), q_2 = new Quaternion(), q_3 = new Quaternion();
			Vector3D v3_1 = new Vector3D(), v3_2 = new Vector3D();
			/**
			 * Same chain as shiftedMatrix, but from the field values alone; used with one element
			 * selected, when the fields hold its absolute values.
			 */
			Matrix getMatrix(Matrix m) {
				m.init();
				addq.rotate(m, m);
				m.translate(xpos.getValue(), ypos.getValue(), zpos.getValue());
				Quaternion q0 = Quaternion.getHPBQuaternion(0, (float)-Math.PI/2f, 0, q_1);
				q0.rotate(m, m);
				Quaternion q = Quaternion.getHPBQuaternion(
					hrot.getValue() / 180f * (float)Math.PI,
					(prot.getValue() / 180f + 0.5f) * (float)Math.PI,
					brot.getValue() / 180f * (float)Math.PI, q_2);
				q.rotate(m, m);
				m.scale(
					-height.getValue(),
					-height.getValue(),
					+width.getValue());
				return m;
			}
			/**
			 * Width and height are multiplied, time, position, angles and rotscale are added,
			 * route and pow are overwritten. A start or end that would go negative becomes 0
			 * instead: start 10 with a shift of -25 gives 0, not -15.
			 */
			void shiftAll() {
				ParticleData.Element []e = ea;
				for (int i = 0; i < e.length; i++) {
					e[i].routeid = (byte)route.getSelectedIndex();
					e[i].width *= width.getValue();
					e[i].height *= height.getValue();
					e[i].pow = (byte)pow.getValue();
					if(e[i].start + start.getValue() < 0){
						e[i].start = 0;
					}else{
						e[i].start += start.getValue();
					}
					if(e[i].end + end.getValue() < 0){
						e[i].end = 0;
					}else{
						e[i].end += end.getValue();
					}
					e[i].x += xpos.getValue();
					e[i].y += ypos.getValue();
					e[i].z += zpos.getValue();
					e[i].h += hrot.getValue();
					e[i].p += prot.getValue();
					e[i].b += brot.getValue();
					e[i].rotscale += rotscale.getValue();
				}
				// Fields snap back to neutral (factors 1, offsets 0) so the next change applies
				// only its own delta; e.g. setting X to 0.2 with three elements selected moves
				// each by 0.2 and X then shows 0 again.
				setValues(
					e[0].routeid, 1, 1,
					e[0].pow,
					0, 0,// start, end,
					0, 0, 0,
					0, 0, 0, 0);
				data.updateParams();
			}
			/**
			 * Copies every field into the element, then writes the element's values back so the
			 * fields show what was stored, such as pow after its byte cast.
			 */
			void updateElement(ParticleData.Element e) {
				e.routeid = (byte)route.getSelectedIndex();
				e.width = width.getValue();
				e.height = height.getValue();
				e.pow = (byte)pow.getValue();
				e.start = start.getValue();
				e.end = end.getValue();
				e.x = xpos.getValue();
				e.y = ypos.getValue();
				e.z = zpos.getValue();
				e.h = hrot.getValue();
				e.p = prot.getValue();
				e.b = brot.getValue();
				e.rotscale = rotscale.getValue();
				setValues(
					e.routeid, e.width, e.height,
					e.pow, e.start, e.end,
					e.x, e.y, e.z,
					e.h, e.p, e.b,
					e.rotscale);
				data.updateParams();
			}
			/**
			 * Deletes every element in the snapshot, then empties the selection; updateInfo
			 * rebuilds ea as empty and updateSels disables the panel.
			 */
			void deleteElms() {
				synchronized (KWTManager.PAINT_LOCK) {
					ParticleData.Element []e = ea;
					for (int i = 0; i < e.length; i++) {
						data.deleteElement(e[i]);
					}
					selectedelms.clear();
					data.updateParams();
					infopanel.updateInfo();
					ptctoolpanel.panel_edit.updateSels();			
				}
			}
			/**
			 * Copies everything but position into e_copy, so paste keeps each element where it is.
			 * With several selected the fields hold neutral values, and those are what gets
			 * copied.
			 */
			private void copyElm() {
				e_copy.routeid = (byte)route.getSelectedIndex();
				e_copy.width = width.getValue();
				e_copy.height = height.getValue();
				e_copy.pow = (byte)pow.getValue();
				e_copy.start = start.getValue();
				e_copy.end = end.getValue();
				e_copy.h = hrot.getValue();
				e_copy.p = prot.getValue();
				e_copy.b = brot.getValue();
				e_copy.rotscale = rotscale.getValue();
			}
			/**
			 * Writes the copied values into each selected element and shows them in the fields,
			 * keeping the current position fields.
			 */
			private void pasteElms() {
				ParticleData.Element []e = ea;
				for (int i = 0; i < e.length; i++) {
					e[i].routeid = e_copy.routeid;
					e[i].width = e_copy.width;
					e[i].height = e_copy.height;
					e[i].pow = e_copy.pow;
					e[i].start = e_copy.start;
					e[i].end = e_copy.end;
					e[i].h = e_copy.h;
					e[i].p = e_copy.p;
					e[i].b = e_copy.b;
					e[i].rotscale = e_copy.rotscale;
				}
				setValues(
					e_copy.routeid, e_copy.width, e_copy.height,
					e_copy.pow, e_copy.start, e_copy.end,
					xpos.getValue(), ypos.getValue(), zpos.getValue(),
					e_copy.h, e_copy.p, e_copy.b,
					e_copy.rotscale);
				data.updateParams();
			}
			/**
			 * Moves each element's origin to the point its motion reaches at t = 1 and negates its
			 * width; the fields are refreshed only when at most one element is selected.
			 */
			private void revaseElms() {
				ParticleData.Element [] e = ea;
				for (int i = 0; i < e.length; i++) {
					Vector3D vt = e[i].getMotion(1.0f, v3_1);
					e[i].x = vt.x;
					e[i].y = vt.y;
					e[i].z = vt.z;
					e[i].width = e[i].width * (-1);
					if (selectedelms.size() <= 1) {
						setValues(
							e[i].routeid, e[i].width, e[i].height,
							e[i].pow, e[i].start, e[i].end,
							e[i].x, e[i].y, e[i].z,
							e[i].h, e[i].p, e[i].b,
							e[i].rotscale);
					}
				}
				data.updateParams();
			}
			
			/**
			 * A new dialog is built and shown on each press.
			 */
			public void createranddialog() {		
				randdialog = new RandmizeDialog();		
				randdialog.show(getKWTManager());
			}
			
			/**
			 * Nothing selected: neutral values (pow 5) and the panel disabled. Several: route and
			 * pow from ea[0] with neutral factors and offsets, matching shiftAll. One: that
			 * element's own values.
			 */
			void updateSels() {
				if (selectedelms.size() == 0) {
					setValues(0, 0, 0, 5,  0, 0,  0, 0, 0,  0, 0, 0,  0);
					setEnabled(false);
				} else if (selectedelms.size() > 1) {
					ParticleData.Element e = ea[0];
					setValues(
						e.routeid, 1, 1,
						e.pow, 0, 0,
						0, 0, 0,
						0, 0, 0,
						0);
					setEnabled(true);
				} else {
					ParticleData.Element e = ea[0];
					setValues(
						e.routeid, e.width, e.height,
						e.pow, e.start, e.end,
						e.x, e.y, e.z,
						e.h, e.p, e.b,
						e.rotscale);
					setEnabled(true);
				}
			}
			/**
			 * Fills the fields in the same order updateElement reads them.
			 */
			void setValues(
				int rid, float w, float h,
				int p, float s, float e,
				float x, float y, float z,
				float hr, float pr, float br, 
				float rs) {
				route.setSelectedIndex(rid);
				width.setValue(w);
				height.setValue(h);
				pow.setValue(p);
				start.setValue(s);
				end.setValue(e);
				xpos.setValue(x);
				ypos.setValue(y);
				zpos.setValue(z);
				hrot.setValue(hr);
				prot.setValue(pr);
				brot.setValue(br);
				rotscale.setValue(rs);
			}
			/**
			 * Drag icon that rotates the selection. A press resets addq to identity; dragging
			 * builds a rotation from the accumulated deltas that the canvas previews at once;
			 * release bakes it into the elements.
			 */
			class RotTool extends DragIcon {
				float dh, dp;
				RotTool() {
					super(KWTManager.getLibrary().getImage("canvasrot"));
				}
				protected void pressed() {
					synchronized (KWTManager.PAINT_LOCK) {
						addq.set(1, 0, 0, 0);
						dh = 0;
						dp = 0;
					}
				}					
				protected void dragged(int dx, int dy) {
					// Each pixel adds 0.04 to the angle, so a 25-pixel move to the right gives dh
					// = 1.0; upward moves raise dp.
					dh += dx * 0.04f;
					dp += -dy * 0.04f;
					Quaternion q;
					// With shift held only the larger of the two angles is used: about z for
					// mostly horizontal moves, about x for mostly vertical ones.
					if (shiftdown) {
						if (Math.abs(dp) < Math.abs(dh)) {
							q = Quaternion.getRotateQuaternion(dh, 0, 0, 1, new Quaternion());
						} else {
							q = Quaternion.getRotateQuaternion(dp, 1, 0, 0, new Quaternion()); 
						}
					} else {
						Quaternion qx = Quaternion.getRotateQuaternion(dp, 1, 0, 0, new Quaternion());
						Quaternion qy = Quaternion.getRotateQuaternion(dh, 0, 0, 1, new Quaternion());
						q = qy.synthesize(qx);
					}
					synchronized (KWTManager.PAINT_LOCK) {
						addq.set(q);
					}
				}
				protected void clicked() {
				}
				/**
				 * Under the paint lock, rebuilds each element's preview matrix, reads its position
				 * from the translation slots 12 to 14, and recovers HPB after multiplying by a
				 * fixed +π/2 pitch, the opposite of the -π/2 the builders apply. 57.295776 is
				 * degrees per radian (180 / π); the signs and the -90 and +180 offsets map the
				 * angles back to the stored convention. addq then returns to identity.
				 */
				protected void released() {
					synchronized (KWTManager.PAINT_LOCK) {
						ParticleData.Element []e = ea;
						for (int i = 0; i < e.length; i++) {
							if (selectedelms.size() > 1) shiftedMatrix(e[i], m_1);
							else ParticleEditPanel.this.getMatrix(m_1);
							e[i].x = m_1.e[12];
							e[i].y = m_1.e[13];
							e[i].z = m_1.e[14];
							Matrix _m = Quaternion.getHPBQuaternion(0, (float)Math.PI/2f, 0, new Quaternion()).toMatrix();
							_m.mult34(m_1, m_1);
							m_1.unit();
							m_1.getHPB(v3_2);
							e[i].h = -v3_2.x * 57.295776f;
							e[i].p = -v3_2.y * 57.295776f - 90;
							e[i].b = -v3_2.z * 57.295776f + 180;
						}
						if (selectedelms.size() == 1) {
							updateSels();
						}
						data.updateParams();
						addq.set(1, 0, 0, 0);
						repaint();
					}
				}
			}
			/**
			 * Scratch matrix shared by the drag tool's release step.
			 */
			Matrix m_1 = new Matrix();
			/**
			 * Rotation from the drag tool; identity except during a drag, so the matrix builders
			 * add nothing otherwise.
			 */
			Quaternion addq = new Quaternion();
		}
		
		/**
		 * Creates new elements from base values plus random spreads; each spread slider from 0 to
		 * 100 is a percentage of a fixed maximum, e.g. angle spread 50 gives ±90° around angle.
		 */
		class GeneratePanel extends Container {
			BasicComboBox route;
			DragField width, height;
			BasicSlider pow, routerand;
			DragField start, end;
			BasicSlider timerand;
			DragField hpos;
			BasicSlider hrand;
			DragField vpos;
			BasicSlider vrand;
			DragField angle;
			BasicSlider anglerand;
			DragField bank;
			BasicSlider bankrand;
			DragField rotscale;
			BasicSlider rotrand;
			DragField count;
			FlatButton generate;
			GeneratePanel() {
				ELabel lbl;
				lbl = new ELabel("ROUTE");
				lbl.setRect(8, 12, 80, 16);
				add(lbl);
				lbl = new ELabel("TIME");
				lbl.setRect(8, 48, 80, 16);
				add(lbl);
				lbl = new ELabel("H POS");
				lbl.setRect(8, 64, 80, 16);
				add(lbl);
				lbl = new ELabel("V POS");
				lbl.setRect(8, 80, 80, 16);
				add(lbl);
				lbl = new ELabel("ANGLE");
				lbl.setRect(8, 96, 80, 16);
				add(lbl);
				lbl = new ELabel("BANK");
				lbl.setRect(8, 112, 80, 16);
				add(lbl);
				lbl = new ELabel("ROT SCALE");
				lbl.setRect(8, 128, 80, 16);
				add(lbl);
				lbl = new ELabel("COUNT");
				lbl.setRect(48, 156, 80, 16);
				add(lbl);
				
				route = new BasicComboBox();
				route.getListPanel().setListCellRenderer(new RouteCellRenderer());
				route.addItems(ParticleRoute.getAllRoutes());
				route.getListPanel().setCellHeight(24);
				route.setRect(80, 8, 88, 32);
				add(route);
				
				width = new DragField();
				width.setFixParam(0.01f, 100, -10, 10);
				width.setValue(0.5f);
				width.setRect(176, 8, 56, 16);
				add(width);
				
				height = new DragField();
				height.setFixParam(0.01f, 100, -10, 10);
				height.setValue(0.5f);
				height.setRect(240, 8, 56, 16);
				add(height);
				
				pow = new BasicSlider(0, 10, 5);
				pow.setRect(176, 24, 56, 16);
				add(pow);
				
				routerand = new BasicSlider(0, 100, 0);
				routerand.setRect(240, 32, 56, 16);
				add(routerand);
				
				start = new DragField(true);
				start.setFixParam(0.5f, 1, 0, 30000);
				start.setValue(0);
				start.setRect(80, 48, 56, 16);
				add(start);
				
				end = new DragField(true);
				end.setFixParam(0.5f, 1, 0, 30000);
				end.setValue(500);
				end.setRect(152, 48, 56, 16);
				add(end);
				timerand = new BasicSlider(0, 100, 0);
				timerand.setRect(240, 48, 56, 16);
				add(timerand);
				
				hpos = new DragField();
				hpos.setFixParam(0.005f, 100, 0, 10);
				hpos.setValue(0);
				hpos.setRect(80, 64, 56, 16);
				add(hpos);
				
				hrand = new BasicSlider(0, 100, 0);
				hrand.setRect(240, 64, 56, 16);
				add(hrand);
				
				vpos = new DragField();
				vpos.setFixParam(0.005f, 100, 0, 10);
				vpos.setValue(0.1f);
				vpos.setRect(80, 80, 56, 16);
				add(vpos);
				
				vrand = new BasicSlider(0, 100, 0);
				vrand.setRect(240, 80, 56, 16);
				add(vrand);
				
				angle = new DragField();
				angle.setFixParam(0.1f, 100, 0, 180);
				angle.setValue(90);
				angle.setRect(80, 96, 56, 16);
				add(angle);
				
				anglerand = new BasicSlider(0, 100, 0);
				anglerand.setRect(240, 96, 56, 16);
				add(anglerand);
				
				bank = new DragField();
				bank.setFixParam(0.1f, 100, -180, 180);
				bank.setValue(0);
				bank.setRect(80, 112, 56, 16);
				add(bank);
				
				bankrand = new BasicSlider(0, 100, 0);
				bankrand.setRect(240, 112, 56, 16);
				add(bankrand);
				
				rotscale = new DragField();
				rotscale.setFixParam(0.01f, 100, -2, 2);
				rotscale.setValue(1);
				rotscale.setRect(128, 128, 56, 16);
				add(rotscale);
				
				rotrand = new BasicSlider(0, 100, 0);
				rotrand.setRect(240, 128, 56, 16);
				add(rotrand);
				
				count = new DragField(true);
				count.setFixParam(0.5f, 1, 1, 100);
				count.setValue(1);
				count.setRect(128, 156, 56, 16);
				add(count);
				
				generate = new FlatButton("GENERATE");
				generate.setRect(192, 156, 104, 16);
				add(generate);
				generate.addActionListener(this);
			}
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == generate) {
					synchronized (KWTManager.PAINT_LOCK) {
						generateElms();
					}
				}
			}
			
			/**
			 * Clears the selection first so the new elements become the selection; count is
			 * truncated to an int and that many elements are added.
			 */
			void generateElms() {
				selectedelms.clear();
				for (int i = (int)count.getValue() - 1; i >= 0; i--) {
					ParticleData.Element e = generate();
					data.addElement(e);
					selectedelms.add(e);
				}
				data.updateParams();
				infopanel.updateInfo();
				ptctoolpanel.panel_edit.updateSels();			
			}
			final Random rand = new Random();
			/**
			 * Heading is uniform over -180 to 180, pitch and bank are base ± spread.
			 * e.updateParams must run before the offsets, since it fills e.mat, which turns the H
			 * offset along the element's local x and the V offset along its local z; their sum
			 * becomes x, y, z. Values pass through KMath.quantize with 500 or 100.
			 */
			ParticleData.Element generate() {
				Vector3D v1 = new Vector3D();
				Vector3D v2 = new Vector3D();
				ParticleData.Element e = new ParticleData.Element();
				e.pow = (byte)pow.getValue();
				e.routeid = (byte)route.getSelectedIndex();
				e.width = KMath.quantize(width.getValue(), 500);
				e.height = KMath.quantize(height.getValue(), 500);
				e.start = start.getValue();
				e.end = end.getValue();
				e.h = KMath.quantize(rand.nextFloat() * 360 - 180, 100);
				e.p = KMath.quantize(angle.getValue() + srand(anglerand, 180), 100);
				e.b = KMath.quantize(bank.getValue() + srand(bankrand, 180), 100);
				e.updateParams();
				v1.set(hpos.getValue() + srand(hrand, 0.5f), 0, 0).transform0(e.mat);
				v2.set(0, 0, vpos.getValue() + srand(vrand, 0.5f)).transform0(e.mat);
				v1.add(v2);
				e.x = KMath.quantize(v1.x, 500);
				e.y = KMath.quantize(v1.y, 500);
				e.z = KMath.quantize(v1.z, 500);
				e.rotscale = rotscale.getValue();
				return e;
			}
			/**
			 * Uniform in [-1, 1); the overload scales it by slider / 100 and the maximum, e.g.
			 * slider 100 and 0.5 give ±0.5.
			 */
			float srand() { return rand.nextFloat() * 2 - 1; }
			float srand(BasicSlider df, float a) { return srand() * (df.getValue() / 100f) * a; }
		}
		
		/**
		 * Model canvas that, when SHOW INFO is on, overlays an axis arrow, every element's path
		 * and the data bounds, and that picks elements with the mouse unless MOUSE MOVE is
		 * checked.
		 */
		class ParticleCanvas extends KGLModelCanvas {
			ParticleCanvas() {
				canvas.addMouseListener(this);
			}
			protected void drawModel(KWTGraphics g) {
				super.drawModel(g);
				if (oppanel.showinfo.isSelected()) {
					g.kglSetEnable(GL_BLEND, true);
					g.kglSetBlend(1);
					
					g.kglBindTexture(0);
					
					g.kglPushMatrix();
					// The overlay is drawn in the model's own matrix, so paths line up with the
					// rendered particles.
					g.kglMultMatrix(model.mat.e);
					
					KGLUtil.drawArrow(g);
					
					g.kglLineWidth(1);
					for (int i = 0; i < data.elmnum; i++) {
						drawElement(data.elms[i], selectedelms.contains(data.elms[i]), g);
					}
					
					g.kglColor4f(0.5f, 0.8f, 0.8f, 0.4f);
					KGLUtil.drawBounds(data.getBounds(), g);

					g.kglPopMatrix();
					g.kglSetEnable(GL_BLEND, false);
				}
			}
			/**
			 * Unselected elements use their own matrix; selected ones use the edit panel's preview
			 * matrix, so pending offsets and RotTool drags show before they are applied. A 0.005
			 * box marks the start, then the path is drawn as 20 segments from t = 0 to 1 in steps
			 * of 0.05.
			 */
			void drawElement(ParticleData.Element e, boolean sel, KWTGraphics g) {
				Matrix m = e.mat;
				if (sel) {
					g.kglColor4f(1.0f, 1.0f, 0.8f, 0.6f);
					if (selectedelms.size() > 1) {
						m = ptctoolpanel.panel_edit.shiftedMatrix(e, m_1);
					} else {
						m = ptctoolpanel.panel_edit.getMatrix(m_1);
					}
				} else {
					g.kglColor4f(0.8f, 0.8f, 0.8f, 0.4f);
				}
				
				e.getMotion(0, m, v3_1);
				KGLUtil.drawBounds(v3_1.x, v3_1.y, v3_1.z, 0.005f, 0.005f, 0.005f, g);
				
				g.kglBegin(KGL_LINES);
				for (int i = 0; i < 20; i++) {
					Vector3D pt = e.getMotion(i / 20f, m, v3_1);
					g.kglVertex3f(pt.x, pt.y, pt.z);
					pt = e.getMotion((i + 1) / 20f, m, v3_1);
					g.kglVertex3f(pt.x, pt.y, pt.z);
				}
				g.kglEnd();
			}
			Vector3D v3_1 = new Vector3D();
			Vector3D v3_2 = new Vector3D();
			Vector3D v3_3 = new Vector3D();
			Vector3D v3_4 = new Vector3D();
			Matrix m_1 = new Matrix();
			
			boolean pressedsel = false;
			/**
			 * With MOUSE MOVE checked the press goes to the canvas's own handling. Otherwise the
			 * point, shifted by 28 as in mouseDragged, picks an element: a miss without shift or
			 * control clears the selection, a hit toggles it. pressedsel is false only when the
			 * press deselected, so the following drag removes rather than adds.
			 */
			public void mousePressed(MouseEvent me) {
				if (mousecheck.isSelected()) {
					super.mousePressed(me);
				} else {
					synchronized (KWTManager.PAINT_LOCK) {
						ParticleData.Element mine = getElement(me.getX(), me.getY() - 28);
						if(mine == null){
							if(!me.isShiftDown() && b_ctrl == false){
								selectedelms.clear();
								infopanel.updateInfo();
								ptctoolpanel.panel_edit.updateSels();
							}
						}
						pressedsel = true;
						if (mine != null) {
							if (selectedelms.contains(mine)) {
								selectedelms.remove(mine);
								pressedsel = false;
							} else {
								selectedelms.add(mine);
							}
							infopanel.updateInfo();
							ptctoolpanel.panel_edit.updateSels();			
						}
						repaint();
					}
				}
			}
			/**
			 * Samples each path at 21 points; an element with any sample inside the 6-pixel box
			 * around the cursor is added or removed per pressedsel. The panels refresh only when
			 * the selection size changed.
			 */
			public void mouseDragged(MouseEvent me) {
				if (!mousecheck.isSelected()) {
					synchronized (KWTManager.PAINT_LOCK) {
						int x = me.getX();
						int y = me.getY() - 28;
						int c = selectedelms.size();
						for (int i = 0; i < data.elmnum; i++) {
							ParticleData.Element e = data.elms[i];
							for (int j = 0; j <= 20; j++) {
								Vector3D pt = e.getMotion(j / 20f, v3_1);
								canvas.updateMatrix();
								Vector3D v = canvas.project(pt, pt);
								if (v != null
									&& Math.abs(x - v.x) < 6 && Math.abs(y - v.y) < 6) {
									if (pressedsel) {
										selectedelms.add(e);
									} else {
										selectedelms.remove(e);
									}
									break;
								}
							}
						}
						if (c != selectedelms.size()) {
							infopanel.updateInfo();
							ptctoolpanel.panel_edit.updateSels();			
						}
					}
				} else {
					super.mouseDragged(me);
				}
			}
			/**
			 * For each element takes the first sample inside the 6-pixel box and keeps the element
			 * with the smallest projected z; minz starts at 10000, and null means nothing was hit.
			 */
			ParticleData.Element getElement(int x, int y) {
				float minz = 10000;
				ParticleData.Element mine = null;
				for (int i = 0; i < data.elmnum; i++) {
					ParticleData.Element e = data.elms[i];
					for (int j = 0; j <= 20; j++) {
						Vector3D pt = e.getMotion(j / 20f, v3_1);
						Vector3D v = canvas.project(pt, pt);
						if (v != null
							&& Math.abs(x - v.x) < 6 && Math.abs(y - v.y) < 6) {
							if (minz > v.z) {
								minz = v.z;
								mine = e;
							}
							break;
						}
					}
				}
				return mine;
			}
		}
		
		/**
		 * Modal dialog with the same fields as the edit panel plus a random range. RAND fills
		 * every field but route with values from that range; OK copies all fields into the edit
		 * panel and runs updateElms, so with several selected they act as shifts and factors;
		 * CANCEL closes with no change.
		 */
		class RandmizeDialog extends Window implements ActionListener{
			TextFigure titleFigure;
			FlatButton ok, cancel;
			Fill backfill = new Fill(160, 160, 160, 255);
			Stroke dialogframei = new Stroke(2, new KWTColor(150, 150, 150), 2, 1);
			Stroke dialogframeo = new Stroke(1, new KWTColor(0, 0, 0), 1 , 1);
		
			BasicComboBox route;
			DragField width, height;
			BasicSlider pow;
			DragField start, end;
			DragField xpos, ypos, zpos;
			DragField hrot, prot, brot;
			DragField rotscale;
			FlatButton randbutton;
			
			DragField randmin,randmax;
			
			public RandmizeDialog(){
				float x = 80;
				float y = 170;
				float w = 300;
				float h = 200;
				String titleMessage = "RANDMIZE";
				String okMessage = "OK";
				String cancelMessage  = "CANCEL";

				this.setRect(x, y, w, h);
				if (titleMessage != null && titleMessage.length() > 0) {
					titleFigure = new TextFigure(titleMessage);
					titleFigure.setRect(8,8,200,20);
					titleFigure.setColor(CosmicStyle.black);
					titleFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
					addFigure(titleFigure);
					this.setRect(x, y, w, h);
				}
				
				ELabel lbl;
				lbl = new ELabel("ROUTE");
				lbl.setRect(8, 32, 80, 16);
				add(lbl);
				lbl = new ELabel("TIME");
				lbl.setRect(8, 68, 80, 16);
				add(lbl);
				lbl = new ELabel("POS");
				lbl.setRect(8, 84, 80, 16);
				add(lbl);
				lbl = new ELabel("HPB");
				lbl.setRect(8, 100, 80, 16);
				add(lbl);
				lbl = new ELabel("ROT SCALE");
				lbl.setRect(8, 116, 80, 16);
				add(lbl);
				
				route = new BasicComboBox();
				route.getListPanel().setListCellRenderer(new RouteCellRenderer());
				route.addItems(ParticleRoute.getAllRoutes());
				route.getListPanel().setCellHeight(24);
				route.setRect(80, 28, 88, 32);
				add(route);
				width = new DragField();
				width.setFixParam(0.002f, 500, -10, 10);
				width.setValue(0.5f);
				width.setRect(176, 28, 56, 16);
				add(width);
				height = new DragField();
				height.setFixParam(0.002f, 500, -10, 10);
				height.setValue(0.5f);
				height.setRect(240, 28, 56, 16);
				add(height);
				pow = new BasicSlider(0, 10, 5);
				pow.setRect(176, 44, 56, 16);
				add(pow);
				start = new DragField(true);
				start.setFixParam(1, 1, -30000, 30000);
				start.setValue(0);
				start.setRect(80, 68, 56, 16);
				add(start);
				end = new DragField(true);
				end.setFixParam(1, 1, -30000, 30000);
				end.setValue(300);
				end.setRect(152, 68, 56, 16);
				add(end);
				xpos = new DragField();
				xpos.setFixParam(0.002f, 500, -10, 10);
				xpos.setValue(0);
				xpos.setRect(80, 84, 56, 16);
				add(xpos);
				ypos = new DragField();
				ypos.setFixParam(0.002f, 500, -10, 10);
				ypos.setValue(0);
				ypos.setRect(152, 84, 56, 16);
				add(ypos);
				zpos = new DragField();
				zpos.setFixParam(0.001f, 5000, -10, 10);
				zpos.setValue(0);
				zpos.setRect(224, 84, 56, 16);
				add(zpos);
				hrot = new DragField();
				hrot.setFixParam(0.1f, 100, -180, 180);
				hrot.setValue(0);
				hrot.setRect(80, 100, 56, 16);
				add(hrot);
				prot = new DragField();
				prot.setFixParam(0.1f, 100, -180, 180);
				prot.setValue(0);
				prot.setRect(152, 100, 56, 16);
				add(prot);
				brot = new DragField();
				brot.setFixParam(0.1f, 100, -360, 360);
				brot.setValue(0);
				brot.setRect(224, 100, 56, 16);
				add(brot);
				rotscale = new DragField();
				rotscale.setFixParam(0.01f, 100, -2, 2);
				rotscale.setValue(1);
				rotscale.setRect(128, 116, 56, 16);
				add(rotscale);
				
				lbl = new ELabel("RANDOM");
				lbl.setRect(8, 150, 66, 16);
				add(lbl);
				randmin = new DragField();
				randmin.setRect(80, 150, 56, 16);
				randmin.setFixParam(0.1f, 100, -1000, 1000);
				randmin.setValue(0);
				randmin.addActionListener(this);
				add(randmin);
				
				lbl = new ELabel("-");
				lbl.setRect(143, 150, 16, 16);
				add(lbl);
				randmax = new DragField();
				randmax.setRect(157, 150, 56, 16);
				randmax.setFixParam(0.1f, 100, -360, 360);
				randmax.setValue(0);
				randmax.addActionListener(this);
				add(randmax);
				
				randbutton = new FlatButton("RAND");
				randbutton.setRect(220, 150, 60, 16);
				randbutton.addActionListener(this);
				add(randbutton);
				
				ok = new FlatButton(okMessage);
				// OK and CANCEL sit 24 above the bottom, y = 176 for the 200-high dialog.
				ok.setRect(8, bnd.h - 24, 64, 16);
				cancel = new FlatButton(cancelMessage);
				cancel.setRect(80, bnd.h - 24, 64, 16);
				
				add(ok);
				add(cancel);
				ok.addActionListener(this);
				cancel.addActionListener(this);	
				setModal(true);
			}
			
			public void actionPerformed(ActionEvent e){
				if(e.getSource() == ok){
					apply();
					this.end();
				}
				else if(e.getSource() == cancel){
					cancel();
					this.end();
				}
				else if(e.getSource() == randbutton){
					setRandParam();
				}
			}
			
			private void apply(){
				ptctoolpanel.panel_edit.setValues(
					route.getSelectedIndex(), width.getValue(), height.getValue(),
					pow.getValue(), start.getValue(), end.getValue(),
					xpos.getValue(), ypos.getValue(), zpos.getValue(),
					hrot.getValue(), prot.getValue(), brot.getValue(), rotscale.getValue());
				
				ptctoolpanel.panel_edit.updateElms();
			}
			
			private void cancel(){
				
			}
			
			private void setRandParam(){
				width.setValue(getRandParam());
				height.setValue(getRandParam());
				// pow receives the random value truncated to an int.
				pow.setValue((int)getRandParam());
				start.setValue(getRandParam());
				end.setValue(getRandParam());
				xpos.setValue(getRandParam());
				ypos.setValue(getRandParam());
				zpos.setValue(getRandParam());
				hrot.setValue(getRandParam());
				prot.setValue(getRandParam());
				brot.setValue(getRandParam());
				rotscale.setValue(getRandParam());
			}
			
			/**
			 * Returns min + (max - min) × Math.random(), e.g. min -10 and max 10 give a value in
			 * [-10, 10).
			 */
			private float getRandParam(){
				double range =  randmax.getValue() - randmin.getValue();
				float Param = (float)((double)randmin.getValue() + range * Math.random());
				return Param;
			}
			
			// keep the random range so that min does not exceed max
			private void updateRandParam(){

				if(randmin.getValue() > randmax.getValue()){
					randmin.setValue(randmax.getValue());
				}
				
				if(randmax.getValue() < randmin.getValue()){
					randmax.setValue(randmin.getValue());
				}				
			}
			
			public void paint(KWTGraphics g) {
				// The range check runs on every paint, so a min above max is pulled down on the
				// next repaint rather than as it is typed.
				updateRandParam();
				g.setFill(backfill); 
				g.fillRect(0, 0, bnd.w, bnd.h, 4);
				g.setStroke(dialogframei, dialogframeo);
				g.drawRect(0, 0, bnd.w, bnd.h, 4);
				
				g.setFill(new Fill(CosmicStyle.black));
				// One-pixel line at y = 140 divides the value fields from the random-range row.
				g.fillRect(0, 140, bnd.w, 1, 0);
				
				super.paint(g);
			}

		}
		
	}
}
