/*
 * Side panel that edits the layers of a canvas container. It has a layer list, buttons to add,
 * copy, delete, lock, toggle visibility and move priority up or down, and a text field to rename
 * the selected layer. A parts list shows the canvas entries in the selected layer. Choosing a
 * layer selects its entries on the sheet and rebuilds the parts list; choosing a part selects that
 * entry within its parent container. setSelectedModel must supply the sheet before events arrive.
 */
package tool.builder.layer;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Library;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TextEvent;

import tool.ELabel;
import tool.builder.BuilderLayoutingSheet;
import tool.builder.KWTBuilder;

/**
 * レイヤーパネル
 * 
 */
public class LayerBuilderPanel extends Container 
{
	private LayerListPanel  listPanel;
	private BasicListPanel partslistPanel;
	private BasicScrollPane pane;
	private BasicScrollPane partspane;
	private BasicButton copybutton, addbutton, deletebutton;
	private BasicButton lockbutton, visblebutton;
	private BasicButton upbutton, downbutton;
	private BasicTextField layernametext;
	private Vector2D viewportSize = new Vector2D();
	private Container canvas;
	private BuilderLayoutingSheet sheet;
	private ELabel layerlabel;
	
	/**
	 * parts and parents run parallel to the parts-list rows: index i in all three describes the
	 * same entry, and addParts and partsClear always change them together.
	 */
	private ArrayList parts = new ArrayList(); // 子パーツ
	private ArrayList parents = new ArrayList();

	private Library lib;
  
	/**
	 * 	コンストラクタ
	 */
	public LayerBuilderPanel(Container canvas, Library lib) {
		this.lib = lib;
		this.canvas = canvas;
		
		layerlabel = new ELabel("LAYER LIST");

		//------------------------------------------------------------------.
		//레이어 패널 초기화 및 설정  
		//------------------------------------------------------------------x
		pane = new BasicScrollPane(true, false);
		listPanel = new LayerListPanel(canvas);
		listPanel.setDragSource(listPanel.getListItemDragSource());
		listPanel.setListCellRenderer(new LayerListCellRenderer());
		listPanel.setDropTarget(listPanel.getDropTarget());
		pane.setContent(listPanel);
		add(pane);
		listPanel.addItemListener(this);
		
		// パーツリスト（キー押下 127 で選択パーツを削除）
		partspane = new BasicScrollPane(true, false);
		// When the event ID is 401, the key code is 127 and a row is selected, this passes that
		// row's parent container to removefromlist and consumes the event. The event still goes on
		// to the base handler.
		partslistPanel = new BasicListPanel() {
			protected boolean processKeyEvent(KeyEvent e) {
	      switch (e.getID()) {
	      case 401:
	          if (e.getKeyCode() == 127){
	          	if (getSelectedIndex() != -1)
	          		sheet.selected.removefromlist(getSelectItemParent());
	          	e.consume();
	          }
	        break;
	        default:
	          break;
	      }
	      return super.processKeyEvent(e);
	    }
		};
		partslistPanel.addItemListener(this);
		partspane.setContent(partslistPanel);
		add(partspane);
		
		//노드 관련 동작 버튼
		addbutton    = new BasicButton("ADD");
		copybutton = new BasicButton("COPY");
		deletebutton    = new BasicButton("DELEATE");
		lockbutton	 = new BasicButton("LOCK");
		visblebutton = new BasicButton("VISIBLE");
		upbutton   = new BasicButton("UP");
		downbutton = new BasicButton("DOWN");
		add(layerlabel);
		add(deletebutton);
		add(copybutton);
		add(addbutton);	
		add(lockbutton);
		add(visblebutton);
		add(upbutton);
		add(downbutton);
		
		// 레이어 별칭 텍스트
		layernametext = new BasicTextField();
		layernametext.addTextListener(this);
		add(layernametext);
	
		addbutton.addActionListener(this);
		copybutton.addActionListener(this);
		deletebutton.addActionListener(this);
		lockbutton.addActionListener(this);
		visblebutton.addActionListener(this);
		upbutton.addActionListener(this);
		downbutton.addActionListener(this);
	}

	
	//====================================================.
	//	イベント					.
	//====================================================x
	/**
	 * 	アクションイベントをこのリスナーが受け取った時に呼び出されます。
	 */
	public void actionPerformed(ActionEvent e) {
		// The new layer becomes the selected item. Its text, minus the two-character prefix that
		// textValueChanged preserves, goes into the rename field.
		if(e.getSource() == addbutton) {
			listPanel.addLayer();					// リストに1つアイテムを追加
			String name = (String)listPanel.getSelectedItem().toString();
			layernametext.setText(name.substring(2,name.length()));
		}
		else if(e.getSource() == copybutton) {
			listPanel.copyLayer(); 						// リストに1つアイテム追加する
		}
		else if(e.getSource() == upbutton) {
			// A priority change reorders the rows, so both the list contents and the stored
			// priorities are refreshed.
			listPanel.uplayerPriority(); 		//優先度をあげる
			listPanel.updateLayerList();
			listPanel.updateLayerPriority();
		}
		else if(e.getSource() == downbutton) {
			listPanel.downlayerPriority(); 		//優先度を下げる
			listPanel.updateLayerList();
			listPanel.updateLayerPriority();
		}
		else if(e.getSource() == deletebutton) {
			listPanel.deleteLayer();				// リスト一つのアイテムの削除
			// Deleting a layer can change which entries belong to the selection, so the parts list
			// is rebuilt.
			updatePartsList();
		}
		else if(e.getSource() == lockbutton) {
			listPanel.lockLayer();					// ロックを設定する
			listPanel.updateLayerList();
		}
		else if(e.getSource() == visblebutton) {
			listPanel.visibleLayer();				// 見える/見えないを設定する
			listPanel.updateLayerList();
			// Visibility affects what the sheet draws, so it is asked to repaint.
			sheet.want_repaint();
		}
		else
			return;
		e.consume();
	}

	// レイヤーリストの選択処理
	public void itemStateChanged(ItemEvent e) {
		// Acts only on state change 1. A layer pick reselects entries and rebuilds parts; a part
		// pick replaces the selection with that single entry.
		if (e.getSource() == listPanel && e.getStateChange() == 1) {
			updateSelectLayer();
			updatePartsList();
		}
		else if (e.getSource() == partslistPanel && e.getStateChange() == 1) {			
			int n = partslistPanel.getSelectedIndex();
			// Guards against a row index beyond the backing lists.
			if (n < parts.size()) {
				sheet.selected.deselect();
				sheet.selected.select((Container)parents.get(n),parts.get(n));
			}
		}
		e.consume();
	}
	
	/**
	 * レイヤー選択時に該当レイヤーに属する要素を選択状態にする
	 * 	 
	 */
	private void updateSelectLayer() {
		int i,n=listPanel.getSelectedIndex();
		int ecnt = canvas.getEntryCount();
		// Row n of the list maps to a layer ID through getLayerPriority(n); entries are matched
		// against that ID.
		int objkey,layer = sheet.layerdata.getLayerPriority(n);	// 選択リスト順番=優先度
		
		// 選択したレイヤーの名称をテキストフィールドにセット
		String textname = listPanel.getSelectedItem().toString();
		textname = textname.substring(2,textname.length());
		layernametext.setText(textname);
		
		// Empties the selection first, so only this layer's entries end up selected.
		sheet.selected.selectionList.clear();
		sheet.setSelectLayerID(sheet.layerdata.getLayerPriority(n));		// 選択レイヤのID番号

		// Walks the canvas entries from last to first and selects each one whose layer key equals
		// the chosen ID and whose layer has a name.
		for (i=ecnt-1; i>=0; i--) {
			Container.Entry e = canvas.entryAt(i);
			ContainerChild ce = e.getContainerChild();
			objkey = ce.getLayerKey();
			
			// 選択要素のレイヤー番号と一致する
			if(layer == objkey){
				Object name = sheet.layerdata.getLayerName(objkey);
				if(name!=null){	// レイヤ名称が存在する場合
					sheet.selected.select(canvas, ce);
				}
			}
		}
	}	
	
	
	
	// パーツリストの品名を入れ替える
	public void updatePartsList () {
		int n=listPanel.getSelectedIndex();
		int i;
		int ecnt = canvas.getEntryCount();
		int key;
		
		// 選択したレイヤーの名称をテキストフィールドにセット
		synchronized (KWTManager.PAINT_LOCK) {
		partsClear();
		if(n!=-1 && listPanel.getSelectedItem()!=null){	// 既存レイヤーが存在するか
			String textname = listPanel.getSelectedItem().toString();
			textname = textname.substring(2,textname.length());
			layernametext.setText(textname);
			for (i=ecnt-1; i>=0; i--) {
				Container.Entry e = canvas.entryAt(i);
				ContainerChild ce = e.getContainerChild();
				key = sheet.getSelectLayerID();			
				if(key == ce.getLayerKey()){
					Object name = sheet.layerdata.getLayerName(key);
					// An entry is listed only when its key matches the sheet's selected layer ID,
					// that ID matches the selected row's layer, and the layer has a name.
					if (name!=null && key==sheet.layerdata.getLayerPriority(n) ) {
						addParts(canvas, ce, e.getDisplayName(),0);
					}
				}
			}
			partspane.revalidate();
		}
		}
	}
	
	//　選択リストの親要素を参照
	public Container getSelectItemParent() {
		// parents is indexed by the selected row; the key handler calls this only after checking
		// that a row is selected.
		return (Container)parents.get(partslistPanel.getSelectedIndex());
	}
	
	// 選択状態管理クラスの記憶
	public void setSelectedModel(BuilderLayoutingSheet sheet) {
		// Must be called before the handlers run, because they read sheet.layerdata and
		// sheet.selected.
		this.sheet = sheet;
		listPanel.setselectModel(sheet);
	}
	
	//====================================================.
	//	描画						.
	//====================================================x
	//
	//	ＧＵＩイベント					.
	//====================================================x

	// 配置
	public void setRect(float x, float y, float w, float h,
			                float pivx, float pivy){
		// The layer list takes the top half below the label, and the rename field and buttons sit
		// about its bottom edge. The parts pane starts 25 lower and takes 30 percent of the
		// height. For example, with h 400 the list spans 28 to 228 and the parts pane starts at
		// 253 with height 120.
		layerlabel.setRect(  8,8,100,16);
		pane.setRect(8,28,w-16,h* .5f);
		pane.getViewportSize(viewportSize);
		partspane.setRect(8,28+h* .5f +17+8,w-16,h* .3f);
		partspane.getViewportSize(viewportSize);
		lockbutton.setRect(8,28+h* .5f +11,78,16);
		visblebutton.setRect(88,28+h* .5f +11,78,16);		
		addbutton.setRect(8,28+h* .5f -10,58,16);
		deletebutton.setRect(66,28+h* .5f -10,70,16);
		copybutton.setRect(136,28+h* .5f -10,58,16);
		layernametext.setRect(8,28+h* .5f -30,90,16);
		upbutton.setRect(103,28+h* .5f -30,35,18);
		downbutton.setRect(142,28+h* .5f -30,50,18);
		super.setRect(x, y, w, h,pivx,pivy);
	}
	
	// 基本の配置
	public void updateLayout() {
		// This layout uses the current bounds bnd instead. The list gets 20 percent, the control
		// rows follow 11, 32 and 53 below it, and the parts pane fills down to 60 above the
		// bottom. For example, with h 500 the list spans 28 to 128 and the parts pane starts at
		// 201 with height 239.
		pane.setRect(8,28,bnd.w-16,bnd.h* .2f);
		layernametext.setRect(8,28+bnd.h* .2f +11,90,16);
		upbutton.setRect(103,28+bnd.h* .2f +11,35,18);
		downbutton.setRect(142,28+bnd.h* .2f +11,50,18);
		addbutton.setRect(8,28+bnd.h* .2f +32,58,16);
		deletebutton.setRect(66,28+bnd.h* .2f +32,70,16);		
		copybutton.setRect(136,28+bnd.h* .2f +32,58,16);
		lockbutton.setRect(8,28+bnd.h* .2f +53,78,16);
		visblebutton.setRect(88,28+bnd.h* .2f +53,78,16);
		float partsh = (28+bnd.h* .2f +53+ 20);
		partspane.setRect(8,partsh,bnd.w-16,bnd.h- partsh-60);
		repaint();
	}

	
  // テキストフィールドの変更があった場合
	public void textValueChanged(TextEvent e) {
		int listNo;
		if (layernametext == e.getSource()) {
			String name;
			listNo = listPanel.getSelectedIndex();
			int layerNo = listPanel.getSelectLayerNo();
			// Keeps the stored name's first two characters and replaces the rest with the field
			// text, so stored "XYold" with field "new" becomes "XYnew".
			name = sheet.layerdata.getLayerName(layerNo);		// 変更前の名称取得
			name = name.substring(0,2);
			name = name + layernametext.getText();					// テキスト取得
			
			//	表示名を変更
			sheet.layerdata.setLayerName(layerNo, name);	//名称をセット
			
			// リストへ表示名をセット	
			listPanel.removeAllItems();												// リスト初期化
			for (int i=0;i<sheet.layerdata.getLayerCount();i++){
				listPanel.addItem(sheet.layerdata.getLayerName(sheet.layerdata.getLayerPriority(i)));		// 優先度順にリストへ追加
			}
			
			revalidate();
			listPanel.setSelectedIndex(listNo);									// リストの位置を選択位置に戻す
		}
		e.consume();
	}
	
	//====================================================.
	//	内部パーツ制御						.
	//====================================================x
	public void setTargetCanvas (Container c) {
		canvas = c;
		listPanel.setTargetCanvas(c);
	}
		
	public void setSelectLayerNo(int no){
		listPanel.setSelectLayerNo(no);
	}
	
	public void updateLayerList() {
		listPanel.updateLayerList();
	}
	
	public boolean isLayerAddItem () {
		// 現在選択されている項目が追加お知らせでないか
		if (listPanel.getSelectedItem() == null) // ない場合、null
			return true;
		String s = listPanel.getSelectedItem().toString();
		s = s.substring(1,2);
		if (s.equals("1"))
			return false;
			return true;
	}
	
	public void updateContents() {
		// With no layers, the existing list is left untouched.
		if (sheet.layerdata.getLayerCount() == 0)
			return; // empty
		int level=0;
		// Empties the layer list's own parts and parents before listPanel.addParts refills them
		// from the canvas.
		clear ();
		listPanel.addParts(canvas,level);
		pane.revalidate();
		updatePartsList();
		repaint();
	}
	
	/**
	 * Twenty full-width spaces used to indent nested part names: an entry at depth L is prefixed
	 * with L+1 of them.
	 */
	final static String spaces =
		"　　　　　　　　　　"+
		"　　　　　　　　　　";
	
	public void clear () {
		listPanel.parts.clear();
		listPanel.parents.clear();
		repaint();
	}
	
	private void partsClear () {
		partslistPanel.setSelectedIndex(-1);
		partslistPanel.removeAllItems();
		parts.clear();
		parents.clear();
		repaint();
	}
	
	
	
	/**
	 * Adds child as one row under name. When child is a container that is not a UI symbol, it then
	 * adds that container's entries from last to first, indented one step deeper, with c as their
	 * parent. For a non-container, ecnt stays 0, so no entries are walked.
	 */
	private void addParts(Container parent, ContainerChild child, String name, int level) {
		int i, ecnt = 0;
		ContainerChild obj;
		String nm;
		Component.CreatorInfo info, parentinfo;
		Container c=null;
		
		if (child instanceof Container) {
			  c = (Container)child;
	
			  ecnt = c.getEntryCount();
			  parts.add(c); parents.add(parent);
			  // Only container rows get "(noname)" for a null name; figure and other rows keep the
			  // name they were given.
			  if (name == null) {
			  	name = "(noname)";
			  }
			  partslistPanel.addItem(name);
		  } else if (child instanceof Figure) {
			parts.add((Figure)child); parents.add(parent);
	  	partslistPanel.addItem(name);
		} else {
			parts.add(child); parents.add(parent);
			partslistPanel.addItem(name);
		}
		
		if(!isUISymbol(child)) {
			for (i=ecnt-1; i>=0; i--) {
			  Container.Entry e = c.entryAt(i);
			  obj = e.getContainerChild();		
			  nm = e.getDisplayName(); 
			  if (nm == null) nm = "(noname)";
			  nm = spaces.substring(0,level+1) + nm;
			  if (obj instanceof Container) {
					Container cont = (Container)obj;
					info = cont.getCreatorInfo();
					parentinfo = parent.getCreatorInfo();
					// Recurses only when the nested container has creator info and the outer
					// parent's made-from value is not 2; otherwise the nested container gets no
					// row at all.
					if (info != null && parentinfo.getMadeFrom() != 2) {
						addParts(c, (Container)obj, nm, level+1);
					}
			  } else if (obj instanceof Figure) {
					parts.add((Figure)obj); parents.add(c);
		  		partslistPanel.addItem(nm);
			  } else {
					parts.add(obj); parents.add(c);
					partslistPanel.addItem(nm);
			  }
			}
		}
	}
	

	
	// UI部品かどうかの判定
	private boolean isUISymbol(ContainerChild child){
		Container.CreatorInfo parentinfo;
		if (child instanceof Container) {
			Container parent = (Container)child;
			parentinfo = parent.getCreatorInfo();
			// A container counts as a UI symbol exactly when its made-from value is 2. Every other
			// container, and every non-container, gives false.
			if(parentinfo.getMadeFrom() != 2){
				return false;
			}else {
				return true;
			}
		}
		return false;
	}
	
// 要素に名称を割り当てる
	public void setPartsName(Container.Entry e) {
		// Finds the entry's child in parts; when found, gives it new creator info that carries the
		// parts-list text at the same index. The cast requires the child to be a container.
		int index = parts.indexOf(e.getContainerChild());
		Container c = (Container)e.getContainerChild();
		if (index != -1) {
			c.setCreatorInfo(new Component.CreatorInfo(
					3, "", partslistPanel.getItemAt(index).toString(),lib));
		}
	}
	// 先頭の要素でないか
	public boolean isUpper (Object child) {
		// True when child is not the first listed part; parts must hold at least one element.
		Object obj = parts.get(0);
		if (obj!=null && !child.equals(obj))
			return true;
		return false;
	}
	
	// 末尾の要素でないか
	public boolean isLower (Object child) {
		// True when child is not the last listed part; parts must hold at least one element.
		Object obj = parts.get(parts.size()-1);
		if (obj!=null && !child.equals(obj))
			return true;
		return false;
	}
	
	public void select(Object o) {

		repaint();
	}
	
	public void deselect() {
	}
	
	//------------------------------------------------------------------.
	//	描画									.
	//------------------------------------------------------------------x
	public void paint (KWTGraphics g) {
		// Draws two rounded background panels with a gap of 4 between them, and the children paint
		// on top. For example, with h 300 the top panel spans 4 to 197 and the bottom panel spans
		// 201 to 292.
		g.setFill(KWTBuilder.pbackfill);
		g.fillRect(4,4,bnd.w-8,
			bnd.h*.67f-8,	4);
		g.fillRect(4,bnd.h*.67f,
			bnd.w-8,						bnd.h-8-bnd.h*.67f,	4);		

		super.paint(g);

	}
}
