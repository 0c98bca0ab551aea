/*
 * Edits the named animation methods of a target container and previews them. edit() copies a
 * caller's name-to-KWTMethod table into the panel's own table, and updateEditList() then lists the
 * names; choosing a name rebuilds the instruction rows (ParamC) from that KWTMethod. keepMethod()
 * turns the rows back into a new KWTMethod and stores it under currName, so every switch of method
 * calls it before currName changes. saveContainerMethods() hands a copy of the table to the
 * target. The play buttons add a PreviewCanvas to the panel's parent and run the whole method or
 * one row on a copy of the target. A click, the space key or a back button removes the preview
 * again.
 */
package tool.builder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.UpdatableUtil;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

import tool.ComponentList;
import tool.DragField;
import tool.ELabel;

/**
 * メソッドの編集をする部分。
 */
public class EditMethodPanel extends Container {
	/**
	 * Method whose instructions updateList turns into rows; null means the row list is empty.
	 */
	KWTMethod km;
	Container target;
	final Rect2D pos = new Rect2D();
	BasicScrollPane pane;
	BasicListPanel listPanel;
	BasicTextField methodName;
	BasicScrollPane methodpane;
	ComponentList methodlist;
	BasicButton btn_allplay;
	BasicButton btn_addcompoent;
	BasicButton btn_addmethod;
	BasicButton btn_dupmethod;
	BasicButton btn_deletemethod;
	BasicButton btn_rename;
	BasicButton btn_comeback;
	BasicCheckbox fullscreen;
	BasicButton btn_fullback;
	/**
	 * Name to KWTMethod table being edited; its keys are the items shown in listPanel.
	 */
	Hashtable methods = new Hashtable();
	/**
	 * Name under which keepMethod stores the current rows; null means the rows are not written
	 * back anywhere.
	 */
	String currName = null;
	/**
	 * Index-aligned with instructionClass and with the case numbers in ParamC.createParamBody, so
	 * all three must change together.
	 */
	static final String[] instructionNames={
		"SKIPTO",
		"MOVETO",
		"PLAY",
		"WAIT",
		"SOUND",
		"DISAPPEAR",
		"POST",
		"METHOD",
	};
	static final Class[] instructionClass={
		KWTMethod.Skip.class,
		KWTMethod.Move.class,
		KWTMethod.Play.class,
		KWTMethod.Wait.class,
		KWTMethod.PlaySound.class,
		KWTMethod.Disappear.class,
		KWTMethod.PostCommand.class,
		KWTMethod.PerformMethod.class,
	};
	/**
	 * A list item equal to this text is treated as no method by removeMethod, selectMethod and
	 * playAllMethod.
	 */
	static final String nonelabel="- non selected -";
	Stroke dialogframei = new Stroke(2, new KWTColor(150, 150, 150), 2.0f, 1);
	Stroke dialogframeo = new Stroke(1, new KWTColor(0, 0, 0), 1.0f, 1);
	boolean visibleparam=false;
	/**
	 * When false, setupMethodList leaves the name list empty and clears km.
	 */
	boolean hasMethod;
	/**
	 * Absolute bounds recorded by doIcon and restored by mousePressed.
	 */
	Rect2D oldRect = new Rect2D();
	/**
	 * Container the preview was added to, and the current PreviewCanvas (null when none is shown).
	 */
	Container parent;
	Container base;
	/**
	 * Preview placement given by the setters below; both stay empty rects until they are called.
	 */
	Rect2D canvaspreviewRect = new Rect2D();
	Rect2D fullpreviewRect = new Rect2D();

	/**
	 * Builds every widget and registers this panel as their listener. The sizes set here are
	 * placeholders; updateLayout later gives most of the widgets their real positions.
	 */
	public EditMethodPanel(Container t) {
		target=t;
		visibleparam=true;
		ELabel label = new ELabel("METHOD");
		add(label);
		fullscreen = new BasicCheckbox("FULL SCREEN");
		fullscreen.addActionListener(this);
		add(fullscreen);
		btn_allplay = new BasicButton("ALL PLAY");
		btn_allplay.addActionListener(this);
		add(btn_allplay);
		btn_addcompoent = new BasicButton("+");
		btn_addcompoent.addActionListener(this);
		add(btn_addcompoent);
		btn_addmethod = new BasicButton("NEW");
		btn_addmethod.addActionListener(this);
		add(btn_addmethod);
		btn_dupmethod = new BasicButton("DUP");
		btn_dupmethod.addActionListener(this);
		add(btn_dupmethod);
		btn_deletemethod = new BasicButton("DELETE");
		btn_deletemethod.addActionListener(this);
		add(btn_deletemethod);
		btn_rename= new BasicButton("RENAME");
		btn_rename.addActionListener(this);
		add(btn_rename);
		btn_comeback= new BasicButton("COME BACK");
		btn_comeback.addActionListener(this);
		add(btn_comeback);


		pane =new BasicScrollPane(true,false);
		listPanel = new BasicListPanel();
		pane.setContent(listPanel);
		// List selections arrive in itemStateChanged, which switches the edited method.
		listPanel.addItemListener(this);
		add(pane);
		methodName = new BasicTextField();
		add(methodName);
		
		methodlist = new ComponentList();
		methodlist.setCellHeight(28);
		methodlist.setCellMargin(1);
		methodpane = new BasicScrollPane(true,false);
		methodpane.setBackFill(CosmicStyle.gray2fill);
		methodpane.setContent(methodlist);
		add(methodpane);
		label.setRect(0,0,30,20);
		btn_allplay.setRect(0,0,30,20);
		btn_addcompoent.setRect(0,0,30,20);
		btn_addmethod.setRect(0,0,60,20);
		btn_deletemethod.setRect(0,0,60,20);
		listPanel.setRect(0,0,30,20);

		methodlist.setRect(0,0,30,20);
	}

	/**
	 *メソッドを編集する。引数を渡して、他のメソッドの呼び出し時と同様のメソッド式の構造を編集する。
	 */
	public Hashtable edit(Hashtable _methods) {
		// A null table and an empty one give the same empty state; only a non-empty table is
		// copied in and sets hasMethod. The name list is not refreshed here, so callers follow
		// with updateEditList. The returned table is the panel's live one.
		if(_methods == null) {
			// メソッドが指定されていない時。
			methodName.setText("");
			methods.clear();
			methodlist.clear();
			hasMethod=false;
		} else if(_methods.size()==0) {
			// メソッドがからの時。
			methodName.setText("");
			methods.clear();
			methodlist.clear();
			hasMethod=false;
		} else {
			// メソッドが指定されている時。
			methodName.setText("");
			methods.clear();
			methodlist.clear();
			// The copy is shallow, but the rows edit their own copies of each instruction, and
			// keepMethod replaces the whole entry. So the caller's KWTMethod objects are not
			// changed through the rows.
			copyMethods(methods, _methods);
			hasMethod=true;
		}
		// The method last shown is not in the new table, so keepMethod must not store under its name.
		currName=null;
		requestFocus();
		return methods;
	}

	public void setTarget(Container t) {
		target = t;
	}
	public Container getTarget() {
		return target;
	}

	/**
	 *methodNameに入力された文字列で、新しいメソッドを作成する。
	 */
	private KWTMethod newMethod() {
		// An empty name or a name already in the table returns null and changes nothing.
		String name = methodName.getText();
		if(name==null || name.length()==0) return null;
		if(methods.containsKey(name)) return null;
		listPanel.addItem(name);
		listPanel.setSelectedItem(name);
		KWTMethod km = new KWTMethod();
		// A new method starts with one instruction, a skip to frame 0.
		km.skipTo(0);
		methods.put(name, km);
		hasMethod=true;
		// selectMethod first stores the previous method's rows under the old currName, then shows
		// the new method.
		selectMethod(name);
		return km;
	}

	/**
	 *今選択しているメソッドをmethodNameの文字列で複製する。
	 */
	private KWTMethod duplicateMethod() {
		// Same name checks as newMethod; a missing selection also returns null.
		String newname = methodName.getText();
		if(newname==null || newname.length()==0) return null;
		if(methods.containsKey(newname)) return null;
		Object o = listPanel.getSelectedItem();
		if(o==null) return null;
		String name=o.toString();
		// Saves the rows first so the copy includes unsaved edits to the source.
		keepMethod();
		KWTMethod km =(KWTMethod)methods.get(name);
		selectMethod(km);
		// Both names now point to one KWTMethod object. currName stays the source name, so the
		// next keepMethod replaces only the source entry, and from then on the two differ.
		methods.put(newname, km);
		listPanel.addItem(newname);
		listPanel.revalidate();
		return km;
	}

	/**
	 *選択しているメソッドの名前を、methodName欄の文字列に変更する。
	 */
	private KWTMethod renameMethod() {
		// keepMethod is not called here, so the rows still on screen are stored under the new name
		// at the next keepMethod.
		String name = methodName.getText();
		if(name==null || name.length()==0) return null;
		if(methods.containsKey(name)) return null;
		Object o =listPanel.getSelectedItem();
		if(o==null) return null;
		String nowname=o.toString();
		KWTMethod nowkm=(KWTMethod)methods.get(nowname);
		methods.remove(nowname);
		km=nowkm;
		methods.put(name, km);
		currName=name;
		// The old item is removed and the new name is appended, so a renamed method moves to the
		// end of the list.
		listPanel.removeItemAt(listPanel.getSelectedIndex());
		listPanel.addItem(name);
		listPanel.setSelectedItem(name);
		listPanel.repaint();
		return km;
	}

	/**
	 *現在選択しているメソッド名を削除リストから消し去る。
	 */
	private void removeMethod() {
		String nm = (String)(listPanel.getSelectedItem());
		if(nm==null) return;
		if(nonelabel.equals(nm)) return;
		if(methods.containsKey(nm)) methods.remove(nm);
		// Cleared before the rebuild so that selectMethod's keepMethod does not write the deleted
		// method's rows back into the table.
		currName=null;
		setupMethodList();
		// After the rebuild the first remaining name is selected. If no item is selected,
		// selectMethod(null) clears the rows and sets hasMethod to false.
		nm = (String)(listPanel.getSelectedItem());
		selectMethod(nm);
	}

	/**
	 *メソッドのコピー。srcの内容をdestに入れる。
	 */
	public void copyMethods(Hashtable dest, Hashtable src) {
		// Shallow copy: keys already in dest are overwritten, values are shared, and a null src is
		// a no-op.
		if(src==null) return;
		int len=src.size();
		Enumeration e = src.keys();
		String nam;
		while(e.hasMoreElements()) {
			nam=(String)e.nextElement();
			dest.put(nam, src.get(nam));
		}
	}

	/**
	 * リストを作成する。
	 */
	public void setupMethodList() {
		// Items follow Hashtable enumeration order, not the order in which methods were created.
		listPanel.removeAllItems();
		if(!hasMethod) {
			km=null;
			return;
		}
		int mnum = methods.size();
		Enumeration e = methods.keys();
		String nam;
		while(e.hasMoreElements()) {
			nam = (String)e.nextElement();
			listPanel.addItem(nam);
		}
		// With at least one method, the first item is selected and its rows loaded; this also
		// saves the outgoing rows through selectMethod.
		if(mnum>0) {
			listPanel.setSelectedIndex(0);
			selectMethod((String)listPanel.getSelectedItem());
		} else {
			currName=null;
			listPanel.setSelectedIndex(0);
		}
	}

	/**
	 * メソッドリストの値をハッシュテーブルに戻す。
	 */
	public void keepMethod() {
		// Without a current name the rows are discarded, for example right after edit() or
		// removeMethod.
		if(currName==null) return;
		int n=methodlist.getComponentCount();
		KWTMethod newkm=new KWTMethod(n);
		for(int i=0;i<n;i++) {
			Component c=methodlist.componentAt(i);
			// Only ParamC rows count. updateParam pulls values the fields have not yet committed,
			// such as unconfirmed text, so the stored method matches the screen.
			if(!(c instanceof ParamC)) continue;
			((ParamC)c).body.updateParam();
			newkm.add(((ParamC)c).getInstruction());
		}
		methods.put(currName, newkm);
	}

	/**
	 * メソッドを対象のコンテナに保存する。
	 */
	public void saveContainerMethods() {
		// keepMethod runs first so the visible rows are part of what the target receives; the
		// target gets its own Hashtable, not the panel's.
		Hashtable table = new Hashtable();
		keepMethod();
		copyMethods(table, methods);
		target.setMethods(table);
	}

	// ==============メソッド関係=========================

	/**
	 * 任意のメソッドを選択する。ただしフォーカスは操作しない。
	 */
	private void selectMethod(String nm) {
		// The outgoing rows are saved before currName changes; reversing the order would store
		// them under the new name.
		keepMethod();
		if(nonelabel.equals(nm)) {
			resetMethod();
			currName=null;
		} else if(nm!=null) {
			// An unknown name gives null, so the rows are cleared, but currName still becomes that
			// name.
			KWTMethod km = (KWTMethod)methods.get(nm);
			currName=nm;
			selectMethod(km);
		} else {
			methodlist.clear();
			hasMethod=false;
		}
	}

	/**
	 * メソッドを選択する。kmがnullだったらリストは初期化される。
	 */
	public void selectMethod(KWTMethod _km) {
		// Leaves currName untouched; callers that switch methods set it themselves. The rebuild
		// holds PAINT_LOCK so it does not interleave with other code synchronizing on that lock.
		km=_km;
		synchronized(KWTManager.PAINT_LOCK) {
			updateList();
		}
	}

	/**
	 * 何も選択されていない状態にする
	 */
	public void resetMethod() {
		km=null;
		synchronized(KWTManager.PAINT_LOCK) {
			updateList();
		}
	}

	/*アイコン化するときに呼び出される @param 逃げる先座標*/
	void doIcon(float x, float y) {
		// Listening on the panel itself lets a click on it end the preview through mousePressed.
		// The bounds are saved as offset plus bnd so mousePressed can restore them.
		this.addMouseListener(this);
		oldRect.set(p.x+bnd.x, p.y+bnd.y, bnd.w, bnd.h);
		repaint();
	}

	public void updateEditList() {
		// Fills the name list after edit(). When a method exists, setupMethodList has already
		// rebuilt the rows, and updateList rebuilds them once more from km.
		setupMethodList();
		updateList();
		listPanel.repaint();
		methodlist.repaint();
	}

	/*PreViewの配置のRectをセットする。*/
	public void setCanvasPreViewRect(Rect2D rect){
		canvaspreviewRect=rect;
	}
	public void setFullPreViewRect(Rect2D rect){
		fullpreviewRect=rect;
	}

	/* 表示させるキャンバスを作る。*/

	private void playAllMethod(){
		String nm;
		// With no target, no selection or the none label, nothing is shown.
		if(target==null) return;
		// Stores the rows first so the preview runs the table's up-to-date version of the method.
		keepMethod();
		nm = (String)listPanel.getSelectedItem();
		if(nm==null) return;
		if(nonelabel.equals(nm)) return;
		if(methods.containsKey(nm)) {
			doIcon(800,10);
			
			parent=this.getParent();
			// actionPerformed calls backFormPreview before this, so at most one preview canvas
			// sits in the parent.
			base= new PreviewCanvas();
			// Full screen uses fullpreviewRect and adds a BACK button at a fixed point; the canvas
			// preview has no such button.
			if(fullscreen.isSelected()){
				base.setRect(fullpreviewRect.x,fullpreviewRect.y,fullpreviewRect.w,fullpreviewRect.h);
				btn_fullback= new BasicButton("BACK");
				btn_fullback.setRect(20,700,100,20);
				btn_fullback.addActionListener(this);
			}else{
				base.setRect(canvaspreviewRect.x,canvaspreviewRect.y,canvaspreviewRect.w,canvaspreviewRect.h);
			}
			parent.add(base);

			// The preview runs on a new container built from the target's extracted structure, so
			// the target itself is not animated.
			KWTStruct struct = target.extractKWTStruct();
			Container c = new Container();
			c.setStruct(struct);
			KWTManager.setTemporaryLib(struct.getLibrary());
			c.setRect(struct.bnd.x, struct.bnd.y, struct.bnd.w, struct.bnd.h);

			Container.Entry e=base.add(c);
			if(fullscreen.isSelected()){
				base.add(btn_fullback);
			}
			
			Entry te;
			// If the target has an entry, its motion and static parameters are copied so the
			// preview starts at frame 0 as the target appears.
			if((te=target.getEntry())!=null){
				e.motion=target.getEntry().motion;
				UpdatableUtil.copyStaticParams(target, c);
				if(e.motion!=null) {
					e.motion.updateFrame(c, 0.0f);
				}
			}

			// Places the copy at the target's position with bounds of the structure's size from
			// the origin.
			c.setParam(0, new Place(((Container)target).bnd.x, ((Container)target).bnd.y));
			c.setParam(3, new Rect2D(0,0,struct.bnd.w, struct.bnd.h));
			c.updateMatrix();
			c.updateLayout();
			c.repaint();
			base.repaint();
			base.addMouseListener(this);
			c.performMethod((KWTMethod)methods.get(nm));
		}
	}

	// ---------------メソッドリスト編集関係---------------

	private void addInstruction() {// 命令追加ボタンで呼び出される。
		// Rows can only be added while a method is current. The new row starts as SKIPTO and
		// reaches the table only at the next keepMethod.
		if(currName==null) return;
		ParamC pc= new ParamC();
		methodlist.addList(pc, pc.body.getHeight());
		pc.removeme.addActionListener(this);
		pc.playme.addActionListener(this);
		pc.addme.addActionListener(this);
		updateLayout();
	}

	private void insertInstruction(ParamC paramc) { // 選択された位置に命令を挿入する。
		ParamC pc= new ParamC();
		// The new row goes in at the index of the row whose + button was pressed.
		int index=methodlist.indexOf(paramc.getEntry());
		methodlist.insertList(pc, pc.body.getHeight(), index);
		pc.removeme.addActionListener(this);
		pc.playme.addActionListener(this);
		pc.addme.addActionListener(this);
		updateLayout();

	}

	private void removeInstruction(ParamC pc) {
		// Like adding, the removal affects the stored method only at the next keepMethod.
		methodlist.remove(pc.getEntry());
		updateLayout();
	}

	private void playSelectMethod(ParamC paramc){
		// Same preview setup as playAllMethod, but the copy is built from extracted container data
		// with the target's library, and full screen adds no BACK button.
		doIcon(800,10);
			parent=this.getParent();
			base= new PreviewCanvas();
			if(fullscreen.isSelected()){
				base.setRect(fullpreviewRect.x,fullpreviewRect.y,fullpreviewRect.w,fullpreviewRect.h);
			}else{
				base.setRect(canvaspreviewRect.x,canvaspreviewRect.y,canvaspreviewRect.w,canvaspreviewRect.h);
			}
			parent.add(base);
			ContainerData cd=target.extractContainerData();
			Container c= cd.createContainer(target.getLibrary());
			c.setCreatorInfo(new Component.CreatorInfo(1, null, null, target.getLibrary(), true));
			Container.Entry e=base.add(c);
			Entry te;
			if((te=target.getEntry())!=null){
				e.motion=target.getEntry().motion;
				UpdatableUtil.copyStaticParams(target, c);
				if(e.motion!=null) {
					e.motion.updateFrame(c, 0.0f);
				}
			}
			c.setParam(0, new Place(((Container)target).bnd.x, ((Container)target).bnd.y));
			c.setParam(3, new Rect2D(0,0,cd.bnd.w, cd.bnd.h));
			c.updateMatrix();
			c.updateLayout();
			c.repaint();
			base.repaint();
			base.addMouseListener(this);
			// Runs a one-instruction method built from this row, after updateParam pulls its
			// current field values.
			KWTMethod newkm=new KWTMethod(1);
			paramc.body.updateParam();
			newkm.add(paramc.getInstruction());
			c.performMethod(newkm);
	}
	private void backFormPreview(){
		// Removes the preview canvas if one was shown, and the listener doIcon put on this panel.
		removeMouseListener(this);
		// parent is set only once a preview has been made, so calling this before any preview
		// removes only the listener.
		if(parent!=null && base!=null){
			parent.remove(base.getEntry());
		}
		base=null;

	}

	/** リストコンポーネントを作る。 */
	void updateList() {
		// Each row copies the instruction from km, so editing a row never changes km's own
		// instructions.
		methodlist.clear();
		if(km!=null) {
			for(int l = 0; l < km.getNum(); l++) {
				ParamC pc= new ParamC();
				pc.setInstruction(km.getInstruction(l));
				pc.removeme.addActionListener(this);
				pc.addme.addActionListener(this);
				pc.playme.addActionListener(this);
				methodlist.addList(pc, pc.body.getHeight());
			}
		}
		updateLayout();
	}

	// --------------レイアウト系統---------------
	public void updateLayout() {
		// Fixed pixel layout: names, method buttons and name list in a 120-pixel left column; play
		// controls and instruction rows from x 125.
		methodName.setRect(0, 15, 120, 20);
		btn_addmethod.setRect(0, 38, 60, 20);
		btn_dupmethod.setRect(62, 38, 60, 20);
		btn_rename.setRect(0, 62, 60, 20);
		btn_deletemethod.setRect(62, 62, 60, 20);
		pane.setRect(0, 83, 120, 70);
		fullscreen.setRect(275, 5, 120, 20);
		btn_allplay.setRect(405, 5, 100, 20);
		btn_addcompoent.setRect(510, 5, 30, 20);
		btn_comeback.setRect(548, 5, 100, 20);
		methodpane.setRect(125, 28, 545, 125);
	}

	public void paint(KWTGraphics g) {
		super.paint(g);
	}

	// ==============イベント系統=========================

	/**イベントハンドラ。ボタンとチェックの変化を読み取る。*/
	public void actionPerformed(ActionEvent e) {
		// Buttons are matched by identity. When btn_fullback is still null it simply never
		// matches.
		Object o = e.getSource();
		if(o.equals(btn_addmethod)){
			newMethod();
			}else if(o.equals(btn_dupmethod)){
				duplicateMethod();
			}else if(o.equals(btn_addcompoent)){
				addInstruction();
			}else if(o.equals(btn_rename)){
				renameMethod();
			}else if(o.equals(btn_deletemethod)){
				removeMethod();
			}else if(o.equals(btn_allplay)){
				// The old preview is removed before a new one is made.
				backFormPreview();
				playAllMethod();
			}else if(o.equals(btn_comeback) || o.equals(btn_fullback)) {
				backFormPreview();
			}else if(o instanceof Component) {
				Component c=(Component)o;
				Component pc;
				// Row buttons are recognised by their parent being a ParamC.
				if((pc=c.getParent()) instanceof ParamC) {
					if(o.equals(((ParamC)pc).removeme)) {
						removeInstruction((ParamC)pc);
					} else if(o.equals(((ParamC)pc).addme)) {
						insertInstruction((ParamC)pc);
					}else if(o.equals(((ParamC)pc).playme)) {
						backFormPreview();
						playSelectMethod((ParamC)pc);
					}
				}

			}
		 }

		public void keyPressed( KeyEvent e ){
			int keycode=e.getKeyCode();
			switch(keycode){
				// Key code 32 is the space key; it closes the preview and the event still goes to
				// the superclass.
				case 32: // スペースキー
					backFormPreview();
					break;
				default:
					break;
		  }
		  super.keyPressed(e);
		}

	public void itemStateChanged(ItemEvent e){
		// Copies the chosen name into the name field so DUP and RENAME start from it, then saves
		// the old rows and loads the chosen method.
		String nm = (String)listPanel.getSelectedItem();
		methodName.setText(nm);
		selectMethod(nm);
	}

	public void mousePressed(MouseEvent e) {
		// Acts only while a preview exists. It restores the bounds saved by doIcon, removes the
		// preview and consumes the click so nothing else handles it.
		if(base==null) return;
		setRect(oldRect.x,oldRect.y,oldRect.w,oldRect.h);
		repaint();
		backFormPreview();
		e.consume();
	}

	/**
	 * One instruction row: a combo box picks the instruction type, and the row keeps one instance
	 * of every type, so switching types back and forth keeps each type's values. The body under
	 * the combo box edits the instance of the current type, and getInstruction returns that live
	 * instance.
	 */
	class ParamC extends Container {

		KWTMethod.Instruction instruction[];
		Fill dgray = new Fill(20, 20, 20, 255);
		BasicComboBox names;
		ParamBody body;
		BasicButton removeme;

		BasicButton addme;
		BasicButton playme;
		BasicButton upme;
		/**
		 * Index into instruction and instructionNames of the type being shown.
		 */
		int current=0;//アクティブなもの。
		ParamC() {
			body=null;

			names=new BasicComboBox();
			names.addItems(instructionNames);
			names.setRect(8,4,80,14);
			add(names);
			names.addItemListener(this);
			playme = new BasicButton("PLAY");
			playme.setRect(433,4,43,20);
			add(playme);
			addme = new BasicButton("+");
			addme.setRect(480,4,20,20);
			add(addme);
			removeme = new BasicButton("-");
			removeme.setRect(505,4,20,20);
			add(removeme);
			int num=instructionClass.length;
			instruction=new KWTMethod.Instruction[num];	
			try{
				for(int i=0; i<num; i++) {
					// Each class needs an accessible no-argument constructor. On failure the stack
					// trace is printed and the slots not yet filled stay null.
					instruction[i]=(KWTMethod.Instruction)instructionClass[i].newInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			selectInstruction(0);
		}

		private String getInstName(KWTMethod.Instruction inst) {
			for(int i=0; i<instructionClass.length; i++) {
				// Matches the exact class only, so a subclass finds no name and null is returned.
				if(inst.getClass().equals(instructionClass[i])) {
					return instructionNames[i];
				}
			}
			return null;
		}

		private int getInstIdx(KWTMethod.Instruction inst) {
			for(int i=0; i<instructionClass.length; i++) {
				if(inst.getClass().equals(instructionClass[i])) {
					return i;
				}
			}
			// An unknown class falls back to index 0, the SKIPTO slot.
			return 0;
		}

		private void copyinstruction(KWTMethod.Instruction dest, KWTMethod.Instruction src)
		throws Exception {
			// Deep copy through serialization: src writes its externalized form to a byte buffer
			// and dest reads it back. dest must be of src's class for the data to read correctly.
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			ObjectOutputStream oo=new ObjectOutputStream(bo);
			src.writeExternal(oo);
			oo.close();
			byte[] buffer=bo.toByteArray();
			bo.close();
			ByteArrayInputStream bi=new ByteArrayInputStream(buffer);
			ObjectInputStream oi=new ObjectInputStream(bi);
			dest.readExternal(oi);
			oi.close();
			bi.close();
		}

		public KWTMethod.Instruction getInstruction() {
			return instruction[current];
		}
		public void selectInstruction(int i) {
			// Replaces the previous body. setParam loads the instance's values into the new
			// fields, and the body's height sets the row's height.
			current=i;
			names.setSelectedIndex(i);
			if(body!=null) remove(body.getEntry());
			body=createParamBody(i);
			body.setParam();
			int h=body.getHeight();
			body.setRect(120, 0, 320, h);
			add(body);
			repaint();
		}
		public void setInstruction(KWTMethod.Instruction inst) {
			// Copies inst into this row's own instance of the same type, then shows that type. A
			// failed copy is printed and the type is still shown.
			int idx=getInstIdx(inst);
			try{
				copyinstruction(instruction[idx], inst);
			} catch(Exception e) {
				e.printStackTrace();
			}
			selectInstruction(idx);
		}

		public void itemStateChanged(ItemEvent e) {
			selectInstruction(names.getSelectedIndex());
		}

		// =======以下チェンジの実装==============
		ParamBody createParamBody(int i) {
			// Case numbers follow instructionClass order; any other index gets a plain ParamBody
			// with no fields.
			switch(i) {
				case 0:
					return new SkipParamBody(instruction[i]);
				case 1:
					return new MoveParamBody(instruction[i]);
				case 2:
					return new PlayParamBody(instruction[i]);
				case 3:
					return new WaitParamBody(instruction[i]);
				case 4:
					return new PlaySoundBody(instruction[i]);
				case 5:
					return new DisappearBody(instruction[i]);
				case 6:
					return new PostCommandBody(instruction[i]);
				case 7:
					return new PerformMethodBody(instruction[i]);
			}
			return new ParamBody();
		}

		public void paint(KWTGraphics g) {
			// Draws a 1-pixel dark line at y = bnd.h as the row separator, then the children.
			g.setFill(dgray);
			g.fillRect(0, bnd.h, bnd.w, 1, 0);
			super.paint(g);
		}
	}

	static final String spaces="\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000";// スペースです。
	/**
	 * Base of the per-type editors: setParam copies instruction values into the fields,
	 * updateParam copies them back, and getHeight gives the row height, 24 unless overridden.
	 */
	class ParamBody extends Container {
		void setParam(){}
		void updateParam(){}
		int getHeight() {return 24;}
	}
	/**
	 * Edits a skip's target frame with one drag field; each action from the field writes it
	 * straight back into the instruction.
	 */
	class SkipParamBody extends ParamBody {
		KWTMethod.Skip inst;
		DragField x;
		SkipParamBody(KWTMethod.Instruction _inst) {
			inst=(KWTMethod.Skip)_inst;
			x=new DragField(false);
			x.setFixParam(0.1f, 10, 0, 500);
			x.setValue(inst.getFrame());
			x.setRect(0, 4, 45, 14);
			x.dynamicChange(true);
			add(x);
			x.addActionListener(this);
		}
		void setParam() {
			x.setValue(inst.getFrame());
		}
		void updateParam() {
			inst.setFrame(x.getValue());
		}
		public void actionPerformed(ActionEvent e) {
			updateParam();
		}
	}
	class MoveParamBody extends ParamBody {
		KWTMethod.Move inst;
		DragField x;
		DragField spd;
		BasicCheckbox waitcheck;
		TextFigure decrescent;
		MoveParamBody(KWTMethod.Instruction _inst) {
			inst=(KWTMethod.Move)_inst;

			x=new DragField(false);
			x.setFixParam(0.1f, 10, 0, 500);
			x.setValue(inst.getFrame());
			x.setRect(0, 4, 45, 14);
			x.dynamicChange(true);
			add(x);

			decrescent= new TextFigure(">");
			decrescent.setRect(120,4,10,12);
			addFigure(decrescent);

			spd=new DragField(false);
			spd.setFixParam(0.1f, 10, 0, 100);
			spd.setValue(inst.getSpeed());
			spd.setRect(140, 4, 45, 14);
			spd.dynamicChange(true);
			add(spd);

			waitcheck=new BasicCheckbox("WAIT");
			waitcheck.setRect(260, 6, 40, 14);
			add(waitcheck);

			x.addActionListener(this);
			spd.addActionListener(this);
			waitcheck.addActionListener(this);
			// The "Wait" command lets actionPerformed update only the wait flag; updateParam never
			// writes it, and setParam reads it back.
			waitcheck.setActionCommand("Wait");

			waitcheck.setSelected(inst.isWait());
		}
		void setParam() {
			x.setValue(inst.getFrame());
			spd.setValue(inst.getSpeed());
			waitcheck.setSelected(inst.isWait());
		}
		void updateParam() {
			inst.setFrame(x.getValue());
			inst.setSpeed(spd.getValue());
		}
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if("Wait".equals(cmd)) {
				inst.setWait(waitcheck.isSelected());
			} else {
				updateParam();
			}
		}
	}
	class PlayParamBody extends ParamBody {
		KWTMethod.Play inst;
		DragField sf;
		DragField ef;
		DragField spd;
		DragField loop;
		TextFigure minus;
		TextFigure decrescent;
		TextFigure cross;
		BasicCheckbox waitcheck;

		PlayParamBody(KWTMethod.Instruction _inst) {
			inst=(KWTMethod.Play)_inst;

			sf=new DragField(false);
			sf.setFixParam(0.1f, 10, 0, 500);
			sf.setValue(inst.getStart());
			sf.setRect(0, 4, 45, 14);
			sf.dynamicChange(true);
			add(sf);

			minus=new TextFigure("-");
			minus.setRect(50,4,10,12);
			addFigure(minus);

			ef=new DragField(false);
			ef.setFixParam(0.1f, 10, 0, 500);
			ef.setValue(inst.getEnd());
			ef.setRect(70, 4, 45, 14);
			ef.dynamicChange(true);
			add(ef);

			decrescent=new TextFigure(">");
			decrescent.setRect(120,4,10,12);
			addFigure(decrescent);

			spd=new DragField(false);
			spd.setFixParam(0.1f, 10, 0, 100);
			spd.setValue(inst.getSpeed());
			spd.setRect(140, 4, 45, 14);
			spd.dynamicChange(true);
			add(spd);

			cross=new TextFigure("×");
			cross.setRect(190,4,10,12);
			addFigure(cross);
			loop=new DragField(true);
			loop.setFixParam(0.1f, 1, 0, 10);
			loop.setValue(inst.getLoop());
			loop.setRect(210, 4, 45, 14);
			loop.dynamicChange(true);
			add(loop);

			waitcheck=new BasicCheckbox("WAIT");
			waitcheck.setRect(260, 6, 40, 14);
			add(waitcheck);

			sf.addActionListener(this);
			ef.addActionListener(this);
			spd.addActionListener(this);
			loop.addActionListener(this);
			waitcheck.addActionListener(this);
			waitcheck.setActionCommand("Wait");

			waitcheck.setSelected(inst.isWait());

		}
		void setParam() {
			sf.setValue(inst.getStart());
			ef.setValue(inst.getEnd());
			spd.setValue(inst.getSpeed());
			loop.setValue(inst.getLoop());
			waitcheck.setSelected(inst.isWait());
		}
		void updateParam() {
			inst.setStart(sf.getValue());
			inst.setEnd(ef.getValue());
			inst.setSpeed(spd.getValue());
			// The loop count is truncated, so 2.7 becomes 2.
			inst.setLoop((int)loop.getValue());
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if("Wait".equals(cmd)) {
				inst.setWait(waitcheck.isSelected());
			} else {
				updateParam();
			}
		}
	}
	class WaitParamBody extends ParamBody {
		KWTMethod.Wait inst;
		DragField time;
		WaitParamBody(KWTMethod.Instruction _inst) {
			inst=(KWTMethod.Wait)_inst;
			time=new DragField(false);
			time.setFixParam(0.1f, 10, 0, 500);
			time.setValue(inst.getTime());
			time.setRect(0, 4, 45, 14);
			time.dynamicChange(true);
			add(time);
			time.addActionListener(this);
		}
		void setParam() {
			// The instruction keeps milliseconds while the field shows seconds: 1500 shows as 1.5,
			// and 1.25 is stored as 1250. The constructor's raw value is replaced here right away,
			// since selectInstruction calls setParam after creating the body.
			time.setValue((float)inst.getTime()/1000);
		}
		void updateParam() {
			inst.setTime((int)(time.getValue()*1000));
		}
		public void actionPerformed(ActionEvent e) {
			updateParam();
		}
	}
	class PlaySoundBody extends ParamBody {
		KWTMethod.PlaySound inst;
		BasicTextField snd;
		DragField vol;
		DragField pitch;
		PlaySoundBody(KWTMethod.Instruction _inst) {
			// Only the sound name field has a listener; volume and pitch reach the instruction
			// through updateParam when keepMethod or a row preview runs.
			inst=(KWTMethod.PlaySound)_inst;
			snd=new BasicTextField();
			snd.setRect(0, 4, 64, 14);
			add(snd);
			snd.addActionListener(this);
			TextFigure tf=new TextFigure("vol");
			tf.setRect(70, 4, 10, 12);
			addFigure(tf);
			vol=new DragField(false);
			vol.setFixParam(0.01f, 10, 0, 1.0f);
			vol.setValue(inst.vol);
			vol.setRect(110, 4, 45, 14);
			vol.dynamicChange(true);
			add(vol);

			tf=new TextFigure("pitch");
			tf.setRect(160, 4, 10, 12);
			addFigure(tf);
			pitch=new DragField(false);
			pitch.setFixParam(0.01f, 10, 0, 10);
			pitch.setValue(inst.pitch);
			pitch.setRect(200, 4, 45, 14);
			pitch.dynamicChange(true);
			add(pitch);
		}
		void setParam() {
			// The name field is filled only here, not in the constructor.
			snd.setText(inst.name);
			vol.setValue(inst.vol);
			pitch.setValue(inst.pitch);
		}
		void updateParam() {
			inst.name=snd.getText();
			inst.vol=vol.getValue();
			inst.pitch=pitch.getValue();
		}
		public void actionPerformed(ActionEvent e) {
			updateParam();
		}
	}

	class DisappearBody extends ParamBody {
		KWTMethod.Disappear disa;
		BasicCheckbox removeentry;
		DisappearBody(KWTMethod.Instruction _inst) {
			disa=(KWTMethod.Disappear)_inst;
			removeentry = new BasicCheckbox("REMOVE ENTRY");
			removeentry.setRect(0, 4, 120, 14);
			add(removeentry);
			removeentry.addActionListener(this);
		}
		void setParam() {
			removeentry.setSelected(disa.removeentry);
		}
		void updateParam() {
			disa.removeentry=removeentry.isSelected();
		}
		public void actionPerformed(ActionEvent e) {
			updateParam();
		}
	}

	class PostCommandBody extends ParamBody {
		KWTMethod.PostCommand inst;
		BasicTextField cmd;
		PostCommandBody(KWTMethod.Instruction _inst) {
			inst=(KWTMethod.PostCommand)_inst;
			cmd=new BasicTextField();
			cmd.setRect(0, 4, 64, 14);
			add(cmd);
			cmd.addActionListener(this);
		}
		void setParam() {
			cmd.setText(inst.cmd);
		}
		void updateParam() {
			inst.cmd=cmd.getText();
		}
		public void actionPerformed(ActionEvent e) {
			updateParam();
		}
	}

	class PerformMethodBody extends ParamBody {
		KWTMethod.PerformMethod inst;
		BasicTextField name;
		BasicTextField method;

		PerformMethodBody(KWTMethod.Instruction _inst) {
			inst=(KWTMethod.PerformMethod)_inst;
			name=new BasicTextField();
			name.setRect(0, 4, 64, 14);
			add(name);
			method=new BasicTextField();
			method.setRect(80, 4, 64, 14);
			add(method);
			method.addActionListener(this);
			name.addActionListener(this);
		}
		void setParam() {
			name.setText(inst.name==null? "" : inst.name);
			method.setText(inst.method);
		}
		void updateParam() {
			// An empty name field is stored as null, and setParam shows null as an empty field, so
			// the two round-trip.
			inst.name= (name.getText().length()==0)? null : name.getText();
			inst.method=method.getText();
		}
		public void actionPerformed(ActionEvent e) {
			updateParam();
		}
	}
	
	/**
	 * Preview area: a light gray background with a PREVIEW label at the top, and a copy of that
	 * label near the bottom of whichever preview rect applies, with the animated content drawn
	 * over them.
	 */
	class PreviewCanvas extends Container{
		TextFigure upfig;
		TextFigure lowfig;
		Fill backfill=new Fill(208,208,208,255);
		
		public PreviewCanvas(){
			upfig= new TextFigure("PREVIEW");
			TextStyle textStyle= new TextStyle("C21wide");
			upfig.setTextStyle(textStyle,KWTManager.getLibrary());
			upfig.setColor(new KWTColor(0,0,0));
			upfig.setRect(220,10,100,20);
			try{
				lowfig=	(TextFigure)upfig.clone();
			if(fullscreen.isSelected()){	
				// Placed 60 pixels above the bottom of the preview rect. For example, with h 600
				// the label is at 540. If cloning fails the exception is swallowed.
				lowfig.setRect(220,fullpreviewRect.h-60,100,20);
			}else{
				lowfig.setRect(220,canvaspreviewRect.h-60,100,20);
			}
		}catch(Exception e){}
		}		
		/**
		 * Lets the superclass do its work but always reports that a repaint is needed, so the
		 * preview is redrawn on every check.
		 */
		public boolean needsRepaint(Component[] buf, int[] bc){
			super.needsRepaint(buf,bc);
			return true;
		}
		public void paint(KWTGraphics g){
			// Order matters: background first, then the labels, then the children, so the animated
			// content is drawn on top.
			g.setFill(backfill);
			g.fillRect(0,0,bnd.w,bnd.h,0);
			upfig.paint(g);
			lowfig.paint(g);	
			super.paint(g);
		}
		
	}
}
