/*
 * Connects a layout sheet to the builder's side panels so that edits on the sheet show up in the
 * parameter, layer list, file, edit-method and script panels. BuilderSelected overrides the
 * selection model's hooks: it calls the parent behaviour first and then refreshes the panels. The
 * sheet registers itself as that model's listener, so selection and motion changes fill the
 * parameter panel. The panels are injected through setters after construction. Several hooks use
 * them without null checks, so those setters must run before the hooks fire.
 */
package tool.builder;

import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerAccessorForBuilder;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Motion;
import raldelin.kwt.dnd.DropTargetEvent;

public class BuilderLayoutingSheet extends LayoutingSheet  implements LayoutingSheet.SheetModelListener {
	KWTBuilder.RightPanel right;
	ParamPanel paramPanel;
	KWTBuilder.LeftPanel left;
	EditMethodPanel     editPanel;
	KWTScriptPanel   scriptPanel;

	protected void newDocument(){
		super.newDocument();
		// Shows the new document's file info in the file chooser.
		right.fileChooser.updateFileInfo(fileinfo);
	}

	public class BuilderSelected extends LayoutingSheet.Selected{
		public  BuilderSelected(){super();}

		/*override parent */
		protected void anyUpdated_Snd() {
			super.anyUpdated_Snd();
			if (paramPanel != null) {
				paramPanel.updateParams();
				// The null check lets updates arrive before setParamPanel has been called.
				paramPanel.motionPanel.updateScaleDeep();

				paramPanel.formPanel.updated();
			}
		}
		/*override parent */
		protected  void paramUpdated_Snd(){
			super.paramUpdated_Snd();
			if (paramPanel != null) {
				paramPanel.list.setEnabled(editable());
				paramPanel.updateParams();
			}
		}

		/*override parent */
		protected void setTarget(Container c){
			super.setTarget(c);
			if(c==null)return;
			// Switching to a container resets the timeline bar to frame 0. A null target returns
			// before paramPanel is used.
			paramPanel.setTimeLineBarFrame(0.0f);
		}

		/*override parent */
		public void doneContEdit(){
			super.doneContEdit();
			paramPanel.setTimeLineBarFrame(getFrameNo());
		}

		/*override parent */
		public  void toUpper(){
			Object obj = getSelected();
			// The layer list decides whether the object can move. If it can't, the sheet order is
			// left unchanged.
			if(right.layerlist.isUpper(obj)){
				super.toUpper();
				right.layerlist.updateContents();
				right.layerlist.select(getSelected());
			}
		}
		/*override parent */
		public  void toLower(){
			Object obj = getSelected();
			if(right.layerlist.isLower(obj)){
				super.toLower();
				right.layerlist.updateContents();
				right.layerlist.select(getSelected());
			}
		}
		/*override parent */
		public void clear(){
			super.clear();
			// Resets every panel to match an empty sheet after the parent clears it.
			paramPanel.formPanel.clear(canvas);
			paramPanel.setEnvelopePanel();
			paramPanel.motionPanel.clear();
			right.fileChooser.clear();
			right.layerlist.clear();
		}

		/*override parent */
		public void setup(){
			right.layerlist.updateContents();
			right.layerlist.select(getSelected());
		}

		/*override parent */
		public boolean updatePointer(float mx, float my,boolean updatemotion) {
			boolean flg=super.updatePointer(mx, my,updatemotion);
			if (hasSelected() && paramPanel != null) {
				paramPanel.updateParams();
			}
			return flg;
		}

		/*override parent */
		public void contentsUpdated(){
			right.layerlist.updateContents();
		}

		/*override parent */
		public void removed(Object ob){
			super.removed(ob);
			paramPanel.resetUpdatable();
			 right.layerlist.updateContents();
		}
		/*override parent */
		public void added(Object ob){
			super.added(ob);
			 right.layerlist.updateContents();
			 right.layerlist.select(ob);
		}

		/*override parent */
		public void moveToLib(Object  o){
			super.moveToLib(o);
			right.updateList();
		}


		/**
		 * wraps the selection in a CustomButton envelope.
		 */
		public void setEnvelopeCustomButton() {
			// Pending edit-panel methods are saved first, because the envelope replaces the
			// target. The edit panel is then pointed at the new target and refreshed.
			keepEditPanelMethods();
			env.setEnvelopeCustomButton();
			//エディットパネル側処理
			Container c = super.getSelectedTarget();
			editPanel.setTarget(c);
			updateEditPanel();
		}

		/*
		 * イメージパーツを StretchyImage に置き換える
		 */

		public void setEnvelopeStretchyImageFigure() {
			env.setEnvelopeStretchyImageFigure();
			// Refreshes the layer list so it shows the replacement figure.
			contentsUpdated();
		}

		public void keepEditPanelMethods() {
			editPanel.saveContainerMethods();
		}

		/**
		* *Builder only*
		* UI method を編集するパネルのターゲットを切り替える
		*
		* @param c パネルのコンテナ
		*/
		public  void setEditPanelTarget(Container c) {
			editPanel.setTarget(c);
			editPanel.edit(c.getMethods());
			editPanel.updateEditList();
		}
		/**
		 * *Builder only*
		 */
		public void setKWTScriptPanelTarget(Container c) {
			scriptPanel.setScriptTarget(c);
		}

		/*
		* エディットパネルにコピー
		*/
		public void updateEditPanel() {
			Hashtable t = new Hashtable();
			// The edit panel works on a fresh table filled by copyMethods, not on the container's
			// own table.
			editPanel.copyMethods(t, ContainerAccessorForBuilder.getMethods(editPanel.getTarget()));
			editPanel.edit(t);
			editPanel.updateEditList();
		}

		/*
		* KWTScriptパネルを更新
		*/
		public void updateKWTScriptPanel(){
			scriptPanel.updateMethodList();
		}
/*override parent*/
		public void objDropped_Rcv(float x, float y , Object o) {
			// Drops are only accepted while the layer list is in item-adding mode.
			if (right.layerlist.isLayerAddItem()) {
				super.objDropped_Rcv(x, y, o);
			}
		}
/*override parent */
		public boolean figAdded(Object ob){
			if (right.layerlist.isLayerAddItem()) {
				super.figAdded(ob);
				return true;
			}
			// Outside adding mode, the just-added figure is taken back out of the current target
			// and false is returned.
			BuilderLayoutingSheet.this.target.remove(((Figure)ob).getEntry());
			return false;
		}

		/**
		 * *Builder only*
		 */
		public void updateLayerList(){
			right.layerlist.updateLayerList();
			right.layerlist.updatePartsList();
		}
		/**
		 * *Builder only*
		 */
		public void setSelectedLayer(int layerkey){//レイヤキー切替え
			right.layerlist.setSelectLayerNo(layerkey);
			right.layerlist.updatePartsList();
		}
	}

	/**
	*Set Right Panel
	*/
	public void setRightPanel(KWTBuilder.RightPanel r) {
		right = r;
	}

	/**
	*Set Left Panel
	*/
	public void setLeftPanel(KWTBuilder.LeftPanel l) {
		left = l;
	}

	/**
	*Set EditMethodParamPanel
	*/
	public void setEditParamPanel(EditMethodPanel e) {
		editPanel = e;
	}
	/**
	*Set ScriptPanel
	*/
	public void setKWTScriptPanel(KWTScriptPanel k){
		scriptPanel = k;
	}


	public void setParamPanel(ParamPanel p) {
		paramPanel = p;
		// Deselects right after the panel is attached, so it starts from the no-selection state.
		selected.deselect();
	}

	/**
	 * also passes the magnification to the left panel.
	 *
	 * @param mag the magnification of scaling
	 */
	public void varyMagnification(float mag) {
		super.varyMagnification(mag);
		left.varyMagnification(mag);
	}

	protected void  locUpdated_Snd(float _x,float _y){
		super.locUpdated_Snd(_x,_y);
		left.locUpdated(_x,_y);
	}

	public BuilderLayoutingSheet(ContainerCanvas.Target canvas) {
		super(canvas);
		selected=new BuilderSelected();
		selected.setSheetModelListener(this);
	}

	public void setMagnification(float mag) {
		super.setMagnification(mag);
		((ContainerCanvas)forward).setMagnification(mag);
	}

	public void setShowPoint(float showX, float showY) {
		super.setShowPoint(showX, showY);	
 		((ContainerCanvas)forward).setShowPoint(showX, showY);
	}

	/**
	 * Scratch objects reused by acceptDrop on each call, so no new bounds objects are allocated
	 * per drop.
	 */
	private final Rect2D	tmpr = new Rect2D();
	private final Vector2D	tmpv = new Vector2D();

	public boolean acceptDrop(DropTargetEvent e){
		// The drop point is converted to canvas coordinates with a new vector, so the scratch
		// objects stay free for the bounds.
		Vector2D loc = ((ContainerCanvas)forward).getCanvasLocation(e.getX(), e.getY(), new Vector2D());
		Vector2D topleft = tmpv;
		Rect2D rect = tmpr;
		if(target == canvas){
			return super.acceptDrop(e);
		}
		// Inside a container, its bounds are moved to global coordinates. If bnd is at (10,20)
		// sized 100x50 and toGlobal gives (60,80), only drops near x 60 to 160 and y 80 to 130
		// pass.
		rect.set( ((Container)target).bnd);

		toGlobal(target, rect.x, rect.y, topleft);
		rect.x = topleft.x; rect.y = topleft.y;

		if(rect.contains(loc.x,loc.y)){
			return super.acceptDrop(e);
		}
		return  false; //外側へのドロップは許さない
	}

	public void updateFileInfo(FileInfo info) {
		super.updateFileInfo(info);
		// display filename
		right.fileChooser.updateFileInfo(info);
	}

	/**
	 * Load document
	 */
	public boolean loadDocument() {
		return right.fileChooser.loadFile();
	}

	/**
	 * Load document of the given file name
	 */
	public boolean setloadDocument(String fname) {
		return right.fileChooser.loadFile(fname);
	}

	/**
	 * file name held by the file chooser
	 */
	public String getFileName(){
		return right.fileChooser.getFileName();
	}

	/**
	 * Save the document.
	 */
	public boolean saveDocument() {
		String fname = right.fileChooser.getFileName();
		// With a name already held by the file chooser, it saves there. An empty name falls back
		// to the parent's save. The name is assumed non-null.
		if(fname.length() > 0) {
			return right.fileChooser.saveFile();
		}
		return super.saveDocument();
	}

	protected void quit(){ super.quit(); }

	public void selectTool(int tool) {
		super.selectTool(tool);
		if(left != null) {
			left.toolSelected(tool);
		}
	}

	/*****************************************************************
	* *SheetModelListener 
	*****************************************************************/

    /**
     * Notify when a selection changed by the layouting sheet.
     */
    public void sheetSelectionChanged() {
	// Runs under the paint lock so that panel updates do not run at the same time as other code
	// holding it.
	synchronized (KWTManager.PAINT_LOCK) {
  
        Object obj = selected.getSelected();
        if (obj == null) {
            if (paramPanel != null) {
				paramPanel.resetUpdatable();
				paramPanel.formPanel.deselect(canvas);
				// With nothing selected, the envelope panel shows either the canvas with its
				// construct frame or the current container with its bounds.
				if (canvas == target) {
					paramPanel.envpanel.select(canvas, constructFrame);
                } else {
                    paramPanel.envpanel.select(target, ((Container)target).bnd);
                }
				paramPanel.setEnvelopePanel();
				paramPanel.motionPanel.deselect();
                paramPanel.repaint();
			}
			right.layerlist.deselect();
        } else {
            setupParamPanel(obj);
			right.layerlist.select(obj);
        }
	}
    }
    public void motionChanged() {
		Object obj = selected.getSelected();
		if (obj != null) {
			// Only acts when something is selected; it moves the motion panel to the current frame
			// and rescales it.
			paramPanel.motionPanel.fnoChanged(selected.getFrameNo());
			paramPanel.motionPanel.updateScaleDeep();
		}
	}
	private void setupParamPanel(Object o) {
		if (paramPanel != null) {
			paramPanel.list.setEnabled(selected.editable());
			// The selection is assumed to be a ContainerChild. Its entry's motion feeds both the
			// updatable set and the motion panel.
			ContainerChild c = (ContainerChild)o;
			Motion m = c.getEntry().motion;
			paramPanel.setUpdatable(c,m);
			paramPanel.setFormPanel();
			paramPanel.formPanel.select(c);
			paramPanel.motionPanel.select(c,m);
			paramPanel.repaint();
		}
	}
	/**
	 * edit the method ---- コンテナにメソッドを持たせる
	 * (KWTScript です）
	 */
	public void editMethod(Component c) {
		// Edit-panel methods are saved before the parent switches method editing, and both panels
		// are refreshed afterwards.
		selected.keepEditPanelMethods();
		super.editMethod(c);
		selected.updateEditPanel();
		selected.updateKWTScriptPanel();
	}

}
