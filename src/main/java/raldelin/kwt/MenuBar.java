/*
 * Draws a horizontal bar of top-level menus laid out left to right, leaving the look and sizes to
 * subclasses. Pointer motion over the bar sets selectedIndex, and the highlight follows it. A
 * press on a button calls selectMenu, which adds a ModalSelect overlay to the root container and
 * then runs a nested event loop. Inside the overlay, MenuPanel popups cascade to the right for
 * submenus. When the loop returns, the chosen MenuData goes to menuSelected, which bubbles an
 * action from the item up through its containing menus; keyboard shortcuts take the same path.
 */
package raldelin.kwt;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

/**
 * Subclasses supply the popup pane, the painting, and the button and row sizes through the
 * abstract hooks below.
 */
public abstract class MenuBar extends KeyFrameEventContainer {

	/**
	 * The three states passed to paintButton: not hovered, hovered, and hovered while a selection
	 * overlay is running.
	 */
	public static int STATE_DEFAULT = 0;
	public static int STATE_ENTERED = 1;
	public static int STATE_SELECTED = 2;

	/**
	 * Holds one entry's rectangle in its owner's coordinates; parent is null for bar buttons and
	 * is the submenu's entry for panel rows.
	 */
	static class MenuData {
		MenuData parent;
		MenuItem item;
		Rect2D r = new Rect2D();
		float right() { return r.x + r.w; }
		float bottom() { return r.y + r.h; }
	}
	
	/**
	 * Holds MenuData in left-to-right order, so a list index is also a selectedIndex and a
	 * getItemAt index.
	 */
	ArrayList menus;
	
	/**
	 * Is -1 when no button is hovered.
	 */
	int selectedIndex = -1;
	
	public MenuBar() {
		menus = new ArrayList();
	}

	/**
	 * Resyncs only the heights to the bar; the x positions and widths fixed by addItem stay as
	 * they were.
	 */
	public void updateLayout() {
		for (int idx=0; idx<menus.size(); idx++) {
			MenuData md = (MenuData)menus.get(idx);
			md.r.h = bnd.h;
		}
	}

	/**
	 * A shared scratch vector that every getButtonSize and getMenuSize call, including those from
	 * MenuPanel, overwrites.
	 */
	final Vector2D sizeVec = new Vector2D();

	/**
	 * left and top place the first button; margin is the gap between neighbouring buttons.
	 */
	protected float left = 4;
	protected float top = 2;
	protected float margin = 0;
	
	public void addItem(Menu m) {
		MenuData md = new MenuData();
		md.parent = null;
		md.item = m;
		getButtonSize(m, sizeVec);
		md.r.y = top;
		// For example, with left 4, margin 0 and a first button 40 wide, the buttons start at x 4
		// and then at x 44.
		md.r.x = (menus.size() == 0 ? left : ((MenuData)menus.get(menus.size()-1)).right() + margin);
		md.r.w = sizeVec.x;
		md.r.h = bnd.h;
		menus.add(md);
	}
	
	/**
	 * The cast holds because addItem accepts only Menu.
	 */
	public Menu getItemAt(int i) {
		return (Menu)((MenuData)menus.get(i)).item;
	}
	
	public int getItemSize() {
		return menus.size();
	}

	public void paint(KWTGraphics g) {
		paintBack(g);
		for (int idx=0; idx<menus.size(); idx++) {
			MenuData md = (MenuData)menus.get(idx);
			// The hovered index is drawn as selected while selectMenu's loop runs, and as entered
			// otherwise.
			paintButton((Menu)md.item, md.r, selectedIndex == idx ? (selecting ? STATE_SELECTED : STATE_ENTERED) : STATE_DEFAULT, g);
		}
	}

	protected abstract PopupPane createMenuPopupPane();
	protected abstract void paintBack(KWTGraphics g);
	protected abstract void paintButton(Menu menu, Rect2D r, int state, KWTGraphics g);
	protected abstract Vector2D getButtonSize(Menu menu, Vector2D v);
	protected abstract void paintMenu(MenuItem mi, Rect2D r, int state, KWTGraphics g);
	protected abstract Vector2D getMenuSize(MenuItem mi, Vector2D v);
	
	/**
	 * Rejects points outside the band [left, bnd.w) by [top, bnd.h) before testing each button
	 * rectangle.
	 */
	int indexAt(float x, float y) {
		if (x < left || x >= bnd.w || y < top || y >= bnd.h) return -1;
		for (int idx=0; idx<menus.size(); idx++) {
			if (((MenuData)menus.get(idx)).r.contains(x,y)) return idx;
		}
		return -1;
	}
	
	/**
	 * Is true only while selectMenu's nested loop runs.
	 */
	boolean selecting;

	protected boolean processMouseEvent(MouseEvent e) {
		switch (e.getID()) {
		// selectMenu blocks until the selection closes; only a non-null result is dispatched.
		case 501:
			if (selectedIndex >= 0) {
				MenuData m = selectMenu();
				if (m != null) menuSelected(m.item);
			}
			break;
		case 503:
		case 504:
		case 506:
			// Hover tracking repaints only when the index actually changes.
			int i = indexAt(e.getX(), e.getY());
			if (i != selectedIndex) {
				selectedIndex = i;
				repaint();
			}
			break;
		case 507:
			// Keeps the highlight while a selection is open.
			if (!selecting) selectedIndex = -1;
			repaint();
			break;
		}
		return super.processMouseEvent(e);
	}
	
	public void keyPressed(KeyEvent e) {
		for (int idx=0; idx<menus.size(); idx++) {
			// The first top-level menu that reports a shortcut match wins, and the remaining menus
			// are not asked.
			MenuItem i = ((MenuData)menus.get(idx)).item.getShortcutMenu(e);
			if (i != null) {
				menuSelected(i);
				break;
			}
		}
	}

	/**
	 * Sends an ActionEvent to the item, then to each enclosing menu in turn; each step changes the
	 * source, but the argument stays the original item. If nothing consumes it, the loop ends at
	 * null and the bar posts its own empty-command action.
	 */
	void menuSelected(MenuItem mi) {
		if (mi == MenuItem.SEPARATOR) return;
		MenuItem src = mi;
		for (; mi != null; mi = getContainsMenu(mi)) {
			ActionEvent ae = new ActionEvent(33024, 0, "");
			ae.setSource(mi);
			ae.setArgument(src);
			if (mi.processActionEvent(ae)) {
				break;
			}
		}
		if (mi == null) postActionEvent("", 0);
	}
	
	/**
	 * Returns the first non-null answer from the top-level menus; null ends menuSelected's walk.
	 */
	Menu getContainsMenu(MenuItem mi) {
		for (int idx=0; idx<menus.size(); idx++) {
			Menu m = ((MenuData)menus.get(idx)).item.getContainsMenu(mi);
			if (m != null) return m;
		}
		return null;
	}
	
	/**
	 * Shows one menu's rows as a popup column. child chains to the open submenu panel, and a hover
	 * change arms a timer so a submenu opens only after a short delay.
	 */
	protected class MenuPanel extends Component {
		ModalSelect sel;
		PopupPane popup;
		MenuData[] items;
		int selected = -1;
		MenuPanel child;
		int childidx = -1;
		Rect2D tmpRect = new Rect2D();
		
		MenuPanel(ModalSelect s, MenuData parent) {
			Menu menu = (Menu)parent.item;
			sel = s;
			items = new MenuData[menu.getItemSize()];
			float w = 0;
			float h = 0;
			// Stacks the rows vertically and then widens each to the widest. For sizes 60x20 and
			// 80x20, the rows sit at y 0 and y 20, both 80 wide, in an 80x40 panel.
			for (int idx=0; idx<items.length; idx++) {
				MenuData md = new MenuData();
				md.parent = parent;
				md.item = menu.getItemAt(idx);
				getMenuSize(md.item, sizeVec);
				md.r.x = 0;
				md.r.y = h;
				md.r.w = sizeVec.x;
				md.r.h = sizeVec.y;
				w = Math.max(w, sizeVec.x);
				items[idx] = md;
				h += md.r.h;
			}
			for (int idx=0; idx<items.length; idx++) {
				items[idx].r.w = w;
			}
			setRect(0,0,w,h);
			// The caller sets the popup's layout and adds it to the ModalSelect.
			popup = createMenuPopupPane();
			popup.setContent(this);
			popup.setModal(false);
		}
		
		/**
		 * timertime 0 means no open is pending; timeridx is the row to open once it expires.
		 */
		int timertime = 0;
		int timeridx = -1;

		public void updateFrame() {
			super.updateFrame();
			synchronized (this) {
				// Also fires for the indexes -1 and -2, and openChild treats those as "close the
				// child".
				if (timertime != 0 && timertime <= getClock().getTime()) {
					openChild(timeridx);
					timertime = 0;
					timeridx = -1;
				}
			}
		}
		
		public void paint(KWTGraphics g) {
			Rect2D r = getVisibleRect();
			for (int idx=0; idx<items.length; idx++) {
				MenuData md = items[idx];
				if (r.contains(md.r)) {
					// A row stays highlighted while it is hovered or while its submenu is open.
					paintMenu(md.item, md.r, selected != idx && childidx != idx ? STATE_DEFAULT : STATE_SELECTED, g);
				}
			}
		}
		
		protected boolean processMouseEvent(MouseEvent e) {
			switch (e.getID()) {
			case 502:
				// Ends the whole selection, with a null result when no row is hovered.
				sel.finish(selected < 0 ? null : items[selected]);
				break;
			case 503:
			case 504:
				select(indexAt(e.getX(), e.getY()));
				break;
			case 506:
				requestDrag();
				select(indexAt(e.getX(), e.getY()));
				break;
			}
			// Consumed so that the event does not reach components underneath.
			e.consume();
			return super.processMouseEvent(e);
		}

		// -2 outside the panel, -1 inside but on no item
		int indexAt(float x, float y) {
			if (x < 0 || x >= bnd.w || y < 0 || y >= bnd.h) return -2;
			for (int idx=0; idx<items.length; idx++) {
				// Only y is tested because every row spans the full panel width.
				if (y >= items[idx].r.y && y < items[idx].r.y+items[idx].r.h) return idx;
			}
			return -1;
		}
		
		synchronized void select(int index) {
			if (selected != index) {
				selected = index;
				// Each change pushes the deadline to 100 clock units ahead, so quickly passing
				// over rows opens nothing.
				timertime = getClock().getTime() + 100;
				timeridx = index;
				repaint();
			}
		}
		
		void close() {
			synchronized (KWTManager.PAINT_LOCK) {
				closeChild();
				popup.disappear();
			}
		}
		
		/**
		 * Closes recursively, deepest panel first, under the paint lock.
		 */
		void closeChild() {
			if (child == null) return;
			synchronized (KWTManager.PAINT_LOCK) {
				child.closeChild();
				child.popup.disappear();
				child = null;
			}
		}

		void openChild(int index) {
			closeChild();
			// Rows outside the panel, empty space and plain items only clear childidx; selected is
			// updated in every case.
			if (index < 0 || (!(items[index].item instanceof Menu))) {
				childidx = -1;
			} else {
				MenuData md = items[index];
				MenuPanel child = new MenuPanel(sel, md);
				// Converts the row's corner to global coordinates because the popup lives in the
				// ModalSelect, which spans the root. Anchors the child at the row's right edge
				// with a zero-width rect.
				Vector2D v = getGlobalMatrix(new KWTMatrix()).transform(new Vector2D(md.r.x, md.r.y));
				tmpRect.set(v.x, v.y, md.r.w, md.r.h);
				tmpRect.x += tmpRect.w;
				tmpRect.w = 0;
				child.popup.setLayout(tmpRect, 0, sel);
				synchronized (KWTManager.PAINT_LOCK) {
					sel.add(child.popup);
				}
				this.child = child;
				childidx = index;
			}
			selected = index;
		}
	}
	
	/**
	 * Fills the root and captures every mouse event during a selection; it owns the top panel, and
	 * finish stores the result that selectMenu returns.
	 */
	protected class ModalSelect extends Container {
		
		MenuPanel panel;
		int selected = -1;
		Vector2D pointVec = new Vector2D();
		Rect2D tmpRect = new Rect2D();
		KWTMatrix matrix = new KWTMatrix();
		
		ModalSelect(Component root) {
			setRect(0,0, root.bnd.w, root.bnd.h);
		}
		
		/**
		 * Closes the previous panel chain and then opens the panel for the button at index,
		 * anchored 4 to the right and just below it. A button at x 44, y 2 with h 20 anchors at
		 * (48, 22); an index of -1 only closes.
		 */
		void openMenu(int index) {
			if (panel != null) synchronized (KWTManager.PAINT_LOCK) {
				panel.close();
			}
			if (index >= 0) {
				MenuData md = (MenuData)MenuBar.this.menus.get(index);
				panel = new MenuPanel(this, md);
				tmpRect.set(md.r);
				tmpRect.x += 4;
				tmpRect.y += tmpRect.h;
				panel.popup.setLayout(tmpRect, 0, this);
				synchronized (KWTManager.PAINT_LOCK) {
					add(panel.popup);
				}
			}
			selected = index;
		}
		
		/**
		 * Maps the point into bar coordinates. Points off the bar keep the current menu open, and
		 * moving onto another button switches both the panel and the bar highlight.
		 */
		void selectMenuButton(float x, float y) {
			pointVec.set(x, y);
			MenuBar mb = MenuBar.this;
			mb.getInvGlobalMatrix(matrix.init()).transform(pointVec);
			if (!mb.contains(pointVec.x, pointVec.y)) return;
			int index = mb.indexAt(pointVec.x, pointVec.y);
			if (index != selected) {
				openMenu(index);
				MenuBar.this.selectedIndex = index;
			}
		}
		
		protected boolean processMouseEvent(MouseEvent e) {
			switch (e.getID()) {
			case 502:
				// A release outside every panel ends the selection with no result.
				finish(null);
				break;
			case 503:
			case 504:
				selectMenuButton(e.getX(), e.getY());
				break;
			case 506:
				requestDrag();
				selectMenuButton(e.getX(), e.getY());
				break;
			}
			e.consume();
			return super.processMouseEvent(e);
		}
		
		MenuData result = null;
		
		protected void finish(MenuData m) {
			result = m;
			synchronized (KWTManager.PAINT_LOCK) {
				disappear();
			}
		}
	}
	
	/**
	 * Sets selecting so the bar paints as selected, adds the overlay under the paint lock, opens
	 * the hovered menu, and then blocks. Returns the chosen row, or null.
	 */
	MenuData selectMenu() {
		selecting = true;
		Component root = getRootContainer();
		ModalSelect sel = new ModalSelect(root);
		synchronized (KWTManager.PAINT_LOCK) {
			((Container)root).add(sel);
			sel.openMenu(selectedIndex);
			sel.requestDrag();
		}
		KWTManager.getEventQueue();
		// runs a nested event loop on this dispatch thread until the selection closes
		EventDispatchThread thread = (EventDispatchThread)Thread.currentThread();
		thread.eventLoop(-2121, sel);
		// Cleared after the loop so that the bar goes back to hover-only highlighting.
		selecting = false;
		return sel.result;
	}
}
