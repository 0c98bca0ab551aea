/*
 * Builds a combo box from child components in its container data: a scroll pane named "pane" that
 * holds an ArrayPanel list, and a component named "button". Outside builder mode the pane is
 * detached. showPopup then adds it to the root container at a position converted to root
 * coordinates, and hidePopup removes it again. The list is rebuilt from the inherited items each
 * time it opens. The cell of the selected item is drawn as the combo box face. addItem and
 * changeItem keep the list panel in step with items under PAINT_LOCK, and parameters 30 to 34
 * expose the popup direction, autosize, item limit and duplicate settings.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.MouseEvent;

/*
 * コンボボックスクラス
 */
public class CustomCombobox extends ComboBox{
	// ポップアップ方向の識別用
	static final int	DOWNWARD	= 0;	// 下向き
	static final int	UPWARD		= 1;	// 上向き

	// ポップアップ用スクロールペインコンポーネント
	private KWTScrollPane		pane;

	// リスト用配列パネルコンポーネント
	private ArrayPanel		arrayPanel;

	// ボタンコンポーネント
	private Button			button;

	// リスト状態のコンポーネント用
	private Component		itemcnt;

	// リスト状態のコンポーネントサイズを自動設定するか否かのフラグ
	private boolean			autosize		= false;

	// リスト状態のコンポーネントの範囲
	private Rect2D	panebnd;

	// リスト状態のコンポーネントの大きさ
	private Rect2D itembnd;

	// リストのポップアップ方向指定
	private int			popupDirection	= UPWARD;

	// コンボボックスリストに追加する最大アイテム数
	private int			maxitem			= 0;

	// 最大アイテム数に達した時に除去するアイテムの位置
	private int			defaultitem		= 0;

	// 同じアイテムの扱いの設定
	private boolean		sameitem		= true;

	// 座標変換用
	KWTMatrix				matrix		= new KWTMatrix();

	/**
	 * Scratch vector, reused together with matrix under PAINT_LOCK by createPopupMenuItems to turn
	 * local popup offsets into root coordinates.
	 */
	Vector2D				vec			= new Vector2D();

	/**
	 * The selected index is kept here rather than in the superclass. It becomes -1 when
	 * setSelectedIndex receives an index outside the items.
	 */
	int						itemindex	= 0;

	public CustomCombobox() {

		super();
		panebnd = new Rect2D();
		itembnd = new Rect2D();

		setCursor(KWTManager.getLibrary().getCursor("default"));

		addMouseListener(this);
	}

	@Override
	protected void finishContainerData() {

		// Expects children named "pane" and "button". button is used without a null check, so it
		// must exist.
		pane	= (KWTScrollPane)findComponent("pane");
		button	= (Button)findComponent("button");
		if(pane != null) {
			Component c	= pane.getContent();
			// panebnd keeps a copy of the pane's parameter 3 rectangle. Its x and h set the popup
			// placement and the autosize limit.
			panebnd.set((Rect2D)pane.getParam(3));
			if(c instanceof ArrayPanel) {
				arrayPanel	= (ArrayPanel)c;
				arrayPanel.addItemListener(this);
				// The first cell becomes the initial face. Without it, the item height defaults to
				// 32 and the width to the pane's width.
				itemcnt		= (Container)arrayPanel.getComponentAt(0);
				if(itemcnt		!= null)
					itembnd.set((Rect2D)itemcnt.getParam(3));
				else {
					itembnd	.set(0,0,panebnd.w,32);
				}
			}
		}
		button.addActionListener(this);

		// Outside builder mode the pane leaves this container, so it is on screen only while
		// showPopup has added it to the root.
		if(ContainerAccessorForBuilder.isBuilderMode() == false) {
			((Container)this).remove(pane);
		}
	}

	@Override
	public void revalidate() {
		// Downward puts the pane at y equal to the item height, for example 32. Upward puts it its
		// own height above 0, for example -120 for a pane 120 high, so its bottom meets the combo
		// box top.
		if(popupDirection == DOWNWARD) {
			pane.setPosition(0, itembnd.h);
			button.setPosition(((Component)button).p.x, 0);
		}
		else {
			pane.setPosition(0, -((KWTScrollPane)pane).bnd.h);
			button.setPosition(((Component)button).p.x, 0);
		}
	}

	@Override
	public void paint(KWTGraphics g) {

		super.paint(g);

		if(itemcnt != null)
		{
			// The face cell sits at its own position inside the list. It is moved to (0, 0) only
			// for drawing, so it appears at the combo box origin, then restored so its place in
			// the list is unchanged.
			g.kglPushMatrix();

			float	x, y;
			x = itemcnt.p.x;
			y = itemcnt.p.y;
			itemcnt.setPosition(0, 0);
			itemcnt.paintComponent(g);
			itemcnt.setPosition(x, y);

			g.kglPopMatrix();
		}
	}

	@Override
	protected Container createPopupMenu(Container rc) {
		// No menu is created; the popup is always the pane taken from the container data.
		return null;
	}

	@Override
	protected void showPopup() {

		// pressedsel records the index at opening, so hidePopup can tell whether the choice
		// changed.
		pressedsel = itemindex;

		// With no items nothing is added, and popupshown keeps its previous value.
		if(getItemSize() > 0) {
			createPopupMenuItems();

			((Container)getRootContainer()).add(pane);
			popupshown	= true;

			// The modal listener lets mousePressedModal see presses while the popup is open. A
			// press outside this combo box closes the popup.
			pane.addModalMouseListener(this);
			pane.setModal(true);
		}
	}

	@Override
	protected void hidePopup() {

		if(popupshown) {
			((Container)getRootContainer()).remove(pane);

			// An action is posted only when the index differs from the one saved at opening and is
			// not -1. For example, opened at 2 and closed at 4 posts; closed at 2 does not.
			if(getSelectedIndex() != pressedsel && getSelectedIndex() >= 0)	{
				postActionEvent("", 0);
			}
			pane.removeModalMouseListener(this);
			pane.setModal(false);
			popupshown	= false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Object	src	= e.getSource();
		// Only button actions toggle the popup, and only they are consumed.
		if(src.equals(button)) {
			if(popupshown) {
				hidePopup();
			}
			else {
				showPopup();
			}
			e.consume();
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e) {
		Object	src	= e.getSource();
		if(src == arrayPanel) {
			// A choice in the list updates itemindex, and through setSelectedIndex also the face
			// cell.
			itemindex = arrayPanel.getSelectedIndex();
			setSelectedIndex(itemindex);
		}
	}
	@Override
	protected boolean processMouseEvent(MouseEvent e) {

		Object	src	= e.getSource();
		switch(e.getID()) {
			// Event 501 on the button opens the popup. On the combo box itself or on the pane it
			// is swallowed and does not reach the superclass. Event 505 is always swallowed.
			case 501:
				if(src == button) {
					showPopup();
					e.consume();
					return true;
				}
				if(src == this || src == pane)
					return true;
				break;
			case 505:
				return true;
			case 506:
				mousein = true;
				break;
			case 502:
				// Event 502 outside this combo box while the pane is visible closes the popup.
				if(pane.isVisible() && contains(e.getX(), e.getY()) == false)
				{
					hidePopup();
					e.consume();
					return true;
				}
				break;
		}
		return super.processMouseEvent(e);
	}
	@Override
	public void mousePressedModal(MouseEvent e) {
		if(contains(e.getX(), e.getY()) == false) {
			hidePopup();
		}
		super.mousePressedModal(e);
	}

	// 上位ComboBoxのアイテムをポップアップメニューにコピーする
	private void createPopupMenuItems() {
		// 描画ロックを取得してからコピーする
		synchronized (KWTManager.PAINT_LOCK) {
			// Returns inside the lock when there is no list panel, leaving the pane where it was.
			if(arrayPanel == null) return;
			// The list is refilled from the inherited items, and setSelectedComponent then picks
			// the face cell from the refilled list.
			arrayPanel.removeAllItems();
			arrayPanel.addAllItems(items);

			setSelectedComponent(itemindex);
			arrayPanel.revalidate();

			// h is the height the list needs: cell height 30, margin 2 and 5 items give 160. With
			// autosize on and h below panebnd.h, the pane shrinks to h and takes the list's width.
			// When opening upward it starts h above the origin, so it still ends at the combo box
			// top.
			float h = (arrayPanel.getCellHeight()+arrayPanel.getCellMargin()) * items.size();
			if(h < panebnd.h && isAutoListSize()) {
				// オートサイズが有効かつ黒板がリストでいっぱいにならない時
				if(popupDirection == DOWNWARD) {
					vec.set(panebnd.x, itembnd.h);
					vec = getGlobalMatrix(matrix.init()).transform(vec);

					pane.setRect(vec.x, vec.y, ((ArrayPanel)arrayPanel).bnd.w, h);
				}
				else {
					vec.set(panebnd.x, -h);
					vec = getGlobalMatrix(matrix.init()).transform(vec);

					pane.setRect(vec.x, vec.y, ((ArrayPanel)arrayPanel).bnd.w, h);

				}
			}
			else {
				// オートサイズが無効か、黒板が満タンの時
				vec.set(panebnd.x, popupDirection == DOWNWARD ? itembnd.h : -((KWTScrollPane)pane).bnd.h);
				// Otherwise the pane keeps its own size and uses the same offsets as revalidate,
				// converted to root coordinates.
				vec = getGlobalMatrix(matrix.init()).transform(vec);

				pane.setRect(vec.x, vec.y, ((KWTScrollPane)pane).bnd.w, ((KWTScrollPane)pane).bnd.h);

			}
		}
	}

	@Override
	public void addItem(Object o) {
		// アイテム数が最大アイテム数に達したら、defaultitem番目のアイテムを
		// 除去する。
		if(maxitem != 0 && items.size() >= maxitem && items.size() != 0)
		{
			// With maxitem 5 and five items, adding a sixth first removes the item at defaultitem
			// from both items and the list, so the count stays at 5. maxitem 0 means no limit, and
			// defaultitem must be a valid index.
			items.remove(defaultitem);
			synchronized (KWTManager.PAINT_LOCK) { arrayPanel.removeItemAt(defaultitem); }
		}
		super.addItem(o);
		synchronized (KWTManager.PAINT_LOCK) {
			arrayPanel.addItem(o);
			arrayPanel.getComponentAt(items.size()-1);

			arrayPanel.revalidate();
		}
	}
	@Override
	public void changeItem(int index, Object o) {
		// The list cell is removed and re-added at the same index, so it shows the new object.
		super.changeItem(index, o);
		synchronized (KWTManager.PAINT_LOCK) {
			arrayPanel.removeItemAt(index);
			arrayPanel.addItemAt(index, o);

			arrayPanel.revalidate();
		}
	}
	@Override
	public void setSelectedIndex(int index) {
		// itemindex stores -1 for an out-of-range index, but setSelectedComponent receives the raw
		// index. The face changes only if the panel returns a cell for that index.
		if(index >= 0  && index < items.size()) itemindex = index;
		else itemindex = -1;
		setSelectedComponent(index);		
	}
	@Override
	public int getSelectedIndex() {
		return itemindex;
	}
	@Override
	public Object getSelectedItem() {
		// The item comes from the list panel's own selection, not from itemindex.
		return arrayPanel.getSelectedItem();
	}
	public void setSelectedComponent(int index) {
		Component	c	= arrayPanel.getComponentAt(index);
		if(c != null) {
			itemcnt		= c;
			// itembnd follows the face cell, so a downward popup opens below the current cell's
			// height.
			itembnd.set((Rect2D)c.getParam(3));
		}
	}

	// オートリストサイズの設定
	private boolean isAutoListSize() { return autosize; }
	private void setAutoLisSize(boolean b) {
		autosize		 = b;
	}

	// リストのポップアップ方向の設定
	private void setPopupDirection(int d)
	{
		popupDirection = d;
		// Repositions the pane and button at once, so the pane must already have been found.
		revalidate();
	}

	// リストのポップアップ方向を取得
	private int getPopupDirection() {
		return popupDirection;
	}

	// 最大アイテム数を設定
	private void setMaxItem(int value) {
		maxitem = value;
	}

	// maximum item数を取得
	private int getMaxItem() {
		return maxitem;
	}

	// デフォルトアイテム数を設定
	private void setDefaultItemCount(int count) {
		defaultitem = count;
	}

	// デフォルトアイテム数を取得
	private int getDefaultItemCount() {
		return defaultitem;
	}

	// 同じアイテムのみか否がを設定
	public void setSameItem(boolean b) {sameitem = b;}

	// 同じアイテムのみか否がを取得
	public boolean isSameItem() { return sameitem; }

	//--------------------------------------------------------------
	// アトリビュート化
	//--------------------------------------------------------------
	public static final int	PARAM_AUTOLISTSIZE		= 30;	// リストの自動サイズ調整
	public static final int	PARAM_POPUPDIRECTION	= 31;	// リストのポップアップ方向
	public static final int	PARAM_MAXITEM			= 32;	// コンボボックス内のリスト最大アイテム数
	public static final int	PARAM_DEFAULTITEM_COUNT	= 33;	// コンボボックス内のリスト最大アイテムが満杯になった際に除去するアイテムの位置
	public static final int	PARAM_SAMEITEM	= 34;	// 同じアイテムの扱いの設定

	private static final ParamDesc paramDescs[] = {
		new ParamDesc("AUTO LISTSIZE", PARAM_AUTOLISTSIZE, 3, true, true),
		new ParamDesc("POPUP DIRECTION", PARAM_POPUPDIRECTION, 19, true, true,
				new Object[] { new String[] {
			      "DOWNWARD",
			      "UPWARD",
			    }, "direction" }),
		new ParamDesc("MAX ITEM", PARAM_MAXITEM, 4, true, true,
				new float[] { 0.5f, 1.0f, 0.0f, 20.0f }),
		new ParamDesc("DEFAULT ITEM COUNT", PARAM_DEFAULTITEM_COUNT, 4, true, true,
				new float[] { 0.5f, 1.0f, 0.0f, 20.0f }),
		new ParamDesc("SAME ITEM", PARAM_SAMEITEM, 3, true, true),
	};

	@Override
	public int getParamDescList(ParamDesc buf[]) {
		int c	= super.getParamDescList(buf);
		for(int i=0; i<paramDescs.length; i++) buf[c++]	= paramDescs[i];
		return c;
	}

	@Override
	public Object getParam(int id) {
		switch (id) {
			case PARAM_AUTOLISTSIZE:
				return new boolean[] { this.isAutoListSize() };
			case PARAM_POPUPDIRECTION:
				// The direction is a pair of booleans: [true, false] for DOWNWARD and [false,
				// true] for UPWARD. setParam reads only the first.
				return new boolean[] { this.popupDirection == DOWNWARD, this.popupDirection == UPWARD };
			case PARAM_MAXITEM:
				return new int[] { this.getMaxItem() };
			case PARAM_DEFAULTITEM_COUNT:
				return new int[] { this.getDefaultItemCount() };
			case PARAM_SAMEITEM:
				return new boolean[]{ this.isSameItem() };
			default:
				return super.getParam(id);
		}
	}
	@Override
	public void setParam(int id, Object o) {
		switch(id) {
			case PARAM_AUTOLISTSIZE:
				this.setAutoLisSize(((boolean[])o)[0]);
				break;
			case PARAM_POPUPDIRECTION:
				this.setPopupDirection(((boolean[])o)[0]?DOWNWARD:UPWARD);
				break;
			case PARAM_MAXITEM:
				this.setMaxItem(((int[])o)[0]);
				break;
			case PARAM_DEFAULTITEM_COUNT:
				this.setDefaultItemCount(((int[])o)[0]);
				break;
			case PARAM_SAMEITEM:
				this.setSameItem(((boolean[])o)[0]);
			default:
				break;
		}
		// Every id, including those handled above, is also passed on to the superclass.
		super.setParam(id, o);
	}
}
