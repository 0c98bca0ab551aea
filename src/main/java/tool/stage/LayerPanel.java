/*
 * Edits the layers of the stage held in editor.data. A row of 32 layer buttons picks the current
 * layer, and 64 toggle buttons mirror that layer's 64-bit visibility mask. A list picks one of the
 * layer's view bounds, whose angle, position, size and flag bits are shown in drag fields and
 * checkboxes. Every control reports to actionPerformed or itemStateChanged, which write the
 * control values back into the selected Layer or LayerBounds. The current layer and bound are kept
 * in layer and bnd, and updateData sets them by selecting layer 0 before any edit reaches them.
 */
package tool.stage;

import ga2.data.AmpedStageData;
import ga2.gfx.AmpedStageView;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

import tool.ColorButton2;
import tool.DragField;
import tool.ELabel;

public class LayerPanel extends Container {
	AmpedStageEditor editor;
	/**
	 * Index of the current layer in editor.data.layers; delLayer removes the entry at this index.
	 */
	int lid;
	AmpedStageData.Layer layer;
	/**
	 * Selected bound of the current layer, or null when none is selected; while it is null,
	 * updateBounds disables the bound controls and setBound writes nothing.
	 */
	AmpedStageData.LayerBounds bnd;	//viewing BNDの1つ
	ToggleButton layersel[];	//レイヤー選択
	FlatButton addlayer,dellayer;	//レイヤーを追加・レイヤーを削除
	public static final int viewCount=64;
	/**
	 * Button l stands for bit l of the layer's vismask, so button 0 is the lowest bit and button
	 * 63 the highest.
	 */
	ToggleButton viewmask[];	//表示マスクのボタン
	ScrollPane bndlistpane;
	BasicListPanel bndlist;	//表示範囲のリスト
	FlatButton addbnd, delbnd;	//表示範囲を追加・表示範囲を削除
	DragField dirH;	//回転角度
	DragField bndx,bndy,bndz,bndw,bndh,bndd;	//表示範囲のx,y,z,w,h,d
	BasicCheckbox inside, camera, objview,ring;	//フラグ
	BasicButton autobnd;	//表示範囲自動設定

	ColorButton2 bgcolor;
	DragField lightid;	//環境光ID
	DragField efxid;	//EFX ID

	LayerPanel(AmpedStageEditor e) {
		editor=e;
		ELabel lb=new ELabel("LAYER");
		lb.setRect(10,0,80,14);
		add(lb);

		CheckboxGroup g = new CheckboxGroup();
		// The buttons share one CheckboxGroup and start disabled until updateData or addLayer
		// enables those backed by a layer.
		layersel=new ToggleButton[32];
		for(int l=0;l<layersel.length;l++) {
			ToggleButton tb=new ToggleButton(""+l, g);
			// Sixteen buttons per row, so button 17 sits at x 10+20*1=30, y 8+12*1=20.
			tb.setRect(10+20*(l%16),8+12*(l/16), 18,11);
			add(tb);
			tb.setEnabled(false);
			tb.addActionListener(this);
			layersel[l]=tb;
		}

		addlayer=new FlatButton("+");
		addlayer.setRect(340,8,18,18);	add(addlayer);
		dellayer=new FlatButton("-");
		dellayer.setRect(364,8,18,18);	add(dellayer);

		lb=new ELabel("VIEW");
		lb.setRect(10,40,40,16); add(lb);
		lb=new ELabel("MASK");
		lb.setRect(10,56,40,16); add(lb);
		viewmask=new ToggleButton[64];
		for(int l=0;l<64;l++) {
			ToggleButton tb=new ToggleButton("");
			// Four rows of sixteen, 10 pixels apart, so bit 20 lands in row 1, column 4, at x 140,
			// y 46.
			tb.setRect(60+20*(l%16),36+10*(l/16), 18,9);
			add(tb);
			tb.addActionListener(this);
			viewmask[l]=tb;
		}

		lb=new ELabel("BOUND LIST");
		lb.setRect(24,80,100,16); add(lb);
		bndlistpane=new BasicScrollPane(true, false);
		bndlistpane.setRect(24,98,144,66);
		bndlist=new BasicListPanel();
		bndlistpane.setContent(bndlist);
		add(bndlistpane);

		addbnd=new FlatButton("+");
		addbnd.setRect(130,78,18,18);	add(addbnd);
		delbnd=new FlatButton("-");
		delbnd.setRect(154,78,18,18);	add(delbnd);

		lb=new ELabel("dirH:");
		lb.setRect(180,78,100,16); add(lb);
		dirH=createDragField();	dirH.setFixParam(0.1f, 100, -180, 180);
		dirH.setRect(230,78,48,16); add(dirH);

		lb=new ELabel("POS:");
		lb.setRect(180,96,100,16); add(lb);
		bndx=createDragField();	bndx.setFixParam(0.1f, 100, -1000, 1000);	bndx.setRect(220,96,48,16);	add(bndx);
		bndy=createDragField();	bndy.setFixParam(0.1f, 100, -1000, 1000);	bndy.setRect(276,96,48,16);	add(bndy);
		bndz=createDragField();	bndz.setFixParam(0.1f, 100, -1000, 1000);	bndz.setRect(332,96,48,16);	add(bndz);
		lb=new ELabel("SIZE:");
		lb.setRect(180,116,100,16); add(lb);
		bndw=createDragField();	bndw.setRect(220,116,48,16);	add(bndw);
		bndh=createDragField();	bndh.setRect(276,116,48,16);	add(bndh);
		bndd=createDragField();	bndd.setRect(332,116,48,16);	add(bndd);

		inside=new BasicCheckbox("INSIDE");
		inside.setRect(180,134,100,16);	add(inside);
		camera=new BasicCheckbox("CAMERA");
		camera.setRect(288,134,100,16);	add(camera);
		objview=new BasicCheckbox("VIEW");
		objview.setRect(180,152,100,16);	add(objview);
		ring=new BasicCheckbox("RING");
		ring.setRect(288,152,100,16);	add(ring);
		autobnd=new BasicButton("AUTO");
		autobnd.setRect(322,78,60,14);	add(autobnd);

		lb=new ELabel("BG:");
		lb.setRect(16,172,100,16); add(lb);
		bgcolor=new ColorButton2(); bgcolor.setRect(48,172,16,16); add(bgcolor);

		lb=new ELabel("LIGHT:");
		lb.setRect(140,172,100,16); add(lb);
		lightid=new DragField(true); lightid.dynamicChange(true); lightid.addActionListener(this);
		lightid.setFixParam(0.2f, 1, 0, 100); lightid.setRect(200,172,48,16);	add(lightid);

		lb=new ELabel("EFX:");
		lb.setRect(270,172,100,16); add(lb);
		efxid=new DragField(true); efxid.dynamicChange(true); efxid.addActionListener(this);
		efxid.setFixParam(0.2f, 1, 0, 100); efxid.setRect(330,172,48,16);	add(efxid);

		addlayer.addActionListener(this);
		dellayer.addActionListener(this);
		addbnd.addActionListener(this);
		delbnd.addActionListener(this);
		bndlist.addItemListener(this);
		autobnd.addActionListener(this);
		bgcolor.addActionListener(this);
		inside.addActionListener(this);
		camera.addActionListener(this);
		objview.addActionListener(this);
		ring.addActionListener(this);
	}

	private DragField createDragField() {
		DragField df=new DragField();
		df.dynamicChange(true);
		df.addActionListener(this);
		return df;
	}

	/**
	 * Reloads the panel after editor.data changes by enabling one layer button per existing layer
	 * and then selecting layer 0 and its first bound, so the data must hold at least one layer.
	 */
	public void updateData() {
		AmpedStageData data=editor.data;
		for(int l=0;l<layersel.length;l++) {
			layersel[l].setEnabled(l<data.layers.size());
		}
		layersel[0].setSelected(true);
		selectLayer(0);
		updateBoundList();
		if(bndlist.getItemSize()>0) {
			bndlist.setSelectedIndex(0);
			selectBound(0);
		}
		updateBounds();
	}

	/**
	 * Rebuilds the bound list from the current layer with one-based labels, so bounds 0 and 1 show
	 * as "1" and "2", and selects the first bound when any exist.
	 */
	void updateBoundList() {
		bndlist.removeAllItems();
		for(int l=0;l<layer.bounds.size();l++) {
			bndlist.addItem(""+(l+1));
		}
		bndlist.revalidate();
		if(bndlist.getItemSize()>0) {
			bndlist.setSelectedIndex(0);
			selectBound(0);
		}
	}

	/**
	 * Makes layer i current by copying its vismask into the mask buttons, refilling the bound
	 * list, loading the light and EFX ids and telling editor.scene which layer to show.
	 */
	public void selectLayer(int i) {
		lid=i;
		layer=(AmpedStageData.Layer) editor.data.layers.get(i);
		long mask=layer.vismask;
		for(int l=0;l<viewmask.length;l++) {
			// 1L keeps the shift 64-bit; with an int literal, bits 32 to 63 would wrap onto the
			// low 32 bits.
			viewmask[l].setSelected((mask&(1L<<l))!=0);
		}
		updateBoundList();

		lightid.setValue(layer.lightid);
		efxid.setValue(layer.efxid);

		editor.scene.setStageLayer(i);
	}

	public void selectBound(int i) {
		// Out-of-range indexes, including -1 for no list selection, clear bnd instead of throwing.
		if(layer==null || i<0 || i>=layer.bounds.size()) bnd=null;
		else bnd=(AmpedStageData.LayerBounds) layer.bounds.get(i);
		updateBounds();
	}

	/**
	 * Syncs the bound controls with bnd: all are disabled when it is null, and otherwise they are
	 * enabled and filled from its fields.
	 */
	void updateBounds() {
		if(bnd==null) {
			autobnd.setEnabled(false);
			dirH.setEnabled(false);
			bndx.setEnabled(false);
			bndy.setEnabled(false);
			bndz.setEnabled(false);
			bndw.setEnabled(false);
			bndh.setEnabled(false);
			bndd.setEnabled(false);
			inside.setEnabled(false);
			camera.setEnabled(false);
			objview.setEnabled(false);
			ring.setEnabled(false);
		}
		else {
			autobnd.setEnabled(true);
			dirH.setEnabled(true);
			bndx.setEnabled(true);
			bndy.setEnabled(true);
			bndz.setEnabled(true);
			bndw.setEnabled(true);
			bndh.setEnabled(true);
			bndd.setEnabled(true);
			inside.setEnabled(true);
			camera.setEnabled(true);
			objview.setEnabled(true);
			ring.setEnabled(true);

			dirH.setValue(bnd.dirH);
			bndx.setValue(bnd.x);
			bndy.setValue(bnd.y);
			bndz.setValue(bnd.z);
			// The SIZE fields map onto r, s and t of the bound, the same mapping setBound uses.
			bndw.setValue(bnd.r);
			bndh.setValue(bnd.s);
			bndd.setValue(bnd.t);
			// Flag bits are 1 inside, 2 camera, 4 view and 8 ring, so flags 9 checks INSIDE and
			// RING.
			inside.setSelected((bnd.flags&1)!=0);
			camera.setSelected((bnd.flags&2)!=0);
			objview.setSelected((bnd.flags&4)!=0);
			ring.setSelected((bnd.flags&8)!=0);
		}
	}

	/**
	 * Draws two framing rectangles in the editor's stroke before the child controls paint over
	 * them.
	 */
	public void paint(KWTGraphics g) {
		g.setStroke(editor.bstroke, null);
		g.drawRect(8,34 , 384,160, 2);
		g.drawRect(8,76 , 384,94, 0);
		super.paint(g);
	}

	/**
	 * Dispatches each control event by its source while holding KWTManager.PAINT_LOCK; addLayer
	 * and delLayer take the same lock again, which Java monitors allow.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src=e.getSource();
		synchronized(KWTManager.PAINT_LOCK) {
		if(src==addlayer) {
			addLayer();
		}
		else
		if(src==dellayer) {
			delLayer();
		}
		else
		if(src==addbnd) {
			addBound();
		}
		else
		if(src==delbnd) {
			delBound();
		}
		else
		if(src==autobnd) {
			autoBound();
		}
		else
		if(src==bgcolor) {
			layer.bgcolor=bgcolor.getIntColor();
		}
		else
		if(src==dirH || src==bndx || src==bndy || src==bndz || src==bndw || src==bndh || src==bndd || src==inside || src==camera || src==objview || src==ring) {
			setBound();
			repaint();
		}
		else
		if
			(src==lightid) {
			layer.lightid=(int) lightid.getValue();
			editor.scene.setStageLight(layer.lightid);
		}
		else
		if
			(src==efxid) {
			layer.efxid=(int) efxid.getValue();
		}
		else {
			// The remaining sources are layer buttons and mask buttons. A layer button switches
			// layers first, and in both cases the mask is then rebuilt from all 64 buttons and
			// stored in the current layer.
			for(int l=0;l<layersel.length;l++) {
				if(src == layersel[l]) selectLayer(l);
			}
			if(layer!=null) {
				long mask=0;
				for(int l=0;l<viewmask.length;l++) {
					// For example, selecting only buttons 0 and 3 gives mask 1|8=9.
					if(viewmask[l].isSelected()) mask |= (1L<<l);
				}
				layer.vismask=mask;
			}
		}
		} //lock
	}

	public void itemStateChanged(ItemEvent e) {
		Object src=e.getSource();
		if(src==bndlist) {
			selectBound(bndlist.getSelectedIndex());
		}
	}

	/**
	 * Appends an empty layer, at most one per layer button (32), then enables and selects its
	 * button and makes it current.
	 */
	void addLayer() {
	synchronized(KWTManager.PAINT_LOCK) {
		AmpedStageData data=editor.data;
		if(data.layers.size()>=layersel.length) return;
		AmpedStageData.Layer l=new AmpedStageData.Layer();
		data.layers.add(l);
		int i=data.layers.size()-1;
		layersel[i].setEnabled(true);
		layersel[i].setSelected(true);
		selectLayer(i);
		repaint();
	}
	}

	void delLayer() {
	synchronized(KWTManager.PAINT_LOCK) {
		AmpedStageData data=editor.data;
		// At least one layer is always kept, so the last remaining layer cannot be deleted.
		if(lid<0 || data.layers.size()<=1) return;
		data.layers.remove(lid);
		// After the removal, the size equals the index of the old last button, which is the one to
		// disable; deleting layer 1 of 3 disables button 2.
		layersel[data.layers.size()].setEnabled(false);
		// Selects the layer before the deleted one, or layer 0 when the first layer was deleted.
		int i=Math.max(0, lid-1);
		layersel[i].setSelected(true);
		selectLayer(i);
		repaint();
	}
	}

	/**
	 * Appends a new bound to the current layer and rebuilds the list, which selects bound 0, then
	 * moves the selection to the new last bound.
	 */
	void addBound() {
		layer.bounds.add(new AmpedStageData.LayerBounds());
		updateBoundList();
		int i=layer.bounds.size()-1;
		bndlist.setSelectedIndex(i);
		selectBound(i);
	}

	/**
	 * Removes the bound selected in the list and selects its predecessor; deleting bound 2 selects
	 * bound 1, and deleting bound 0 selects the new bound 0. An emptied layer clears bnd and
	 * disables the bound controls.
	 */
	void delBound() {
		int i=bndlist.getSelectedIndex();
		if(i<0) return;
		layer.bounds.remove(i);
		updateBoundList();
		if(layer.bounds.size()>0) {
			i=Math.max(0, i-1);
			bndlist.setSelectedIndex(i);
			selectBound(i);
		}
		else {
			bnd=null;
			updateBounds();
		}
	}

	/**
	 * Copies every bound control into bnd, and does nothing when no bound is selected.
	 */
	void setBound() {
		if(bnd==null) return;
		bnd.dirH=dirH.getValue();
		bnd.x=bndx.getValue();
		bnd.y=bndy.getValue();
		bnd.z=bndz.getValue();
		bnd.r=bndw.getValue();
		bnd.s=bndh.getValue();
		bnd.t=bndd.getValue();
		// Packs the checkboxes into the bit layout updateBounds reads, so CAMERA and VIEW give
		// 2|4=6.
		bnd.flags=(inside.isSelected()?1:0)|(camera.isSelected()?2:0)|(objview.isSelected()?4:0)|(ring.isSelected()?8:0);
	}

	/**
	 * Resizes the selected bound to enclose the model bounds of every view part whose bit is set
	 * in the layer's vismask, then refreshes the controls.
	 */
	void autoBound() {
		if(layer==null || bnd==null) return;
		AmpedStageView v=editor.view;
		long mask=layer.vismask;

		// Resets the bound to a fixed starting box before the loop grows it with expand.
		bnd.set(0,0,0,-100,-100,-100);
		Rect3D r=new Rect3D();
		new Matrix();
		for(int l=0;l<v.parts.length;l++) {
			AmpedStageView.Parts p=v.parts[l];
			// Part l is used only when bit l of vismask is set, the same bit that mask button l
			// controls.
			if((mask&(1L<<l))==0) continue;
			p.kgl.getModelBounds(r, p.kgl.mat);
			bnd.expand(r);
		}
		updateBounds();
	}
}
