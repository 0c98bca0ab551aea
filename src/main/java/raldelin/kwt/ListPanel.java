/*
 * Abstract scrollable list widget that stores values as ListItem entries in a Vector. It tracks
 * one selection index in currentindex alongside a selected flag on each item. Selection changes
 * come from setSelectedIndex/setSelectedItem, mouse presses and drags, and the up/down keys; the
 * input paths go through select, which posts an item event only when the index changes. Rows use a
 * fixed pitch of cellHeight plus cellMargin, from which hit testing, the visible range, item
 * rectangles and painting are all computed. needsRepaint also serves as a timer: while dragscroll
 * is set it steps the selection every repeatwait ticks and refreshes the hover row.
 */
package raldelin.kwt;

import java.util.List;
import java.util.Vector;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.kwt.dnd.DragSource;
import raldelin.kwt.dnd.DragSourceDrawable;
import raldelin.kwt.dnd.DragSourceEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

public abstract class ListPanel
extends Container implements Scrollable {
	
	/**
	 * Parameter ids handled by setParam/getParam; PARAM_PARAMLIST is also the id carried by
	 * paramListDesc.
	 */
	static public final int
		PARAM_PARAMLIST    = 28,
		PARAM_SELECTEDINDEX = 31;
	
    static public final int
        DEFAULT_CELLHEIGHT = 16,
        DEFAULT_CELLMARGIN = 0;

    protected Vector
        items;
    String
        commandstr;
    /**
     * -1 means no selection; setSelectedIndex stores any value given, so it can also hold an index
     * with no matching item.
     */
    int
        currentindex = -1;
    boolean
        enablescrollselect = true;
    /**
     * Row under the pointer, or -1 for none; getViewState compares against it to produce the hover
     * states.
     */
    int
        mouseinIndex = -1;
    boolean
        mousein = false;

    /**
     * Auto-scroll state: _mouseDragged sets these fields, and needsRepaint reads them to step the
     * selection while dragging past the visible rows.
     */
    boolean
        dragscroll = false;
    int
        scrolldir;
    long
        scrolltime,
        repeatwait;
    /**
     * Held after transforming by mat, so needsRepaint can map it back through invmat every frame
     * and recompute the hover row without a new mouse event.
     */
    private Vector2D
        mousepos;
    float
        cellHeight,
        cellMargin;
    boolean
        selectable   = true,
        getfocus     = true;
    ListCellRenderer
        renderer;
    /**
     * Target of the Scrollable methods; its vertical unit increment is kept equal to the row pitch
     * by setCellHeight/setCellMargin.
     */
    private DefaultScrollable
        scrollable;
    GLFont
        font;
    GLFontLayout
        fontLayout;
    KWTColor
        textColor;
    int
        textAlignment;
    
    ParamList paramList;
	/**
	 * Static, so one descriptor instance is shared by every ListPanel.
	 */
	static ParamDesc
		paramListDesc = new ParamDesc("CONTENTS", PARAM_PARAMLIST, 18, true, true);

    /**
     * Passes the String class name to createListCellRenderer.
     */
    public ListPanel(){
        this(String.class.getName());
    }

    /**
     * setScrollable must run before setCellHeight/setCellMargin, because both setters call
     * scrollable.setUnitInc. createListCellRenderer is called from this constructor, so a subclass
     * implementation runs before that subclass's own field initializers.
     */
    public ListPanel(String clazzName){
        setScrollable(new DefaultScrollable());
        items = new Vector();
        mousepos = new Vector2D();
        setListCellRenderer(
            createListCellRenderer(clazzName));
        // With the defaults, the unit increment becomes (int)(16 + 0) = 16.
        setCellHeight(DEFAULT_CELLHEIGHT);
        setCellMargin(DEFAULT_CELLMARGIN);
        setCursor(KWTManager.getLibrary().getCursor("finger"));
    }
    
	/**
	 * Appends the descriptor after the superclass entries and returns the new count; buf needs
	 * room for one more slot.
	 */
	public int getParamDescList(ParamDesc[] buf){
		int c = super.getParamDescList(buf);
		buf[c++] = paramListDesc;
		return c;
	}

	/**
	 * Also replaces the items through setDocumentData, which only loads a List or Object[]; any
	 * other object, including null, leaves the list empty.
	 */
	private void setParamList(ParamList paramList){
		this.paramList = paramList;
		setDocumentData(paramList);
	}

	public void setParam(int id, Object o){
		switch(id){

		case PARAM_PARAMLIST:
			setParamList((ParamList)o);
			break;
			
		case PARAM_SELECTEDINDEX:
			// The value is an int array; only its first element is read.
			setSelectedIndex(((int[])o)[0]);
			break;
			
		default:
			super.setParam(id, o);
			break;
		}
	}
	
	public Object getParam(int id){
		switch(id){

		case PARAM_PARAMLIST:
			return paramList;
			
		case PARAM_SELECTEDINDEX:
			// Wrapped in a new one-element array, matching the form setParam expects.
			return new int[]{ getSelectedIndex() };
			
		default:
			return super.getParam(id);
		}
	}

    public abstract ListCellRenderer createListCellRenderer(String clazzName);

    public void setActionCommand(String command){
        commandstr = command;
    }

    public String getActionCommand(){
        return commandstr;
    }

    public boolean isSelectable(){ return selectable; }
    public void setSelectable(boolean b){ selectable = b; }

    public void setScrollSelectable(boolean b){ enablescrollselect = b; }

    public boolean requestsFocus(){ return getfocus; }

    /**
     * When b is false and this panel holds focus, focus is handed to the parent.
     */
    public void setRequestFocus(boolean b){ getfocus = b; if(!b && isFocused() && getParent() != null){ getParent().requestFocus(); } }

    public ListCellRenderer getListCellRenderer(){
        return renderer;
    }

    public void setListCellRenderer(ListCellRenderer r){
        renderer = r;
    }

    public void setScrollable(DefaultScrollable scrollable){
        this.scrollable = scrollable;
    }

    public void revalidate(){
        super.revalidate();
    }

    /**
     * New items start unselected; currentindex is not adjusted here or in addItemAt/removeItemAt.
     */
    public void addItem(Object o){
        items.add(new ListItem(o, false));
    }

    public void addItemAt(int i, Object o){
        items.add(i, new ListItem(o, false));
    }

    /**
     * Null entries are skipped, so later values move up: {a, null, b} puts b at index 1.
     */
    public void addAllItems(Object[] o){
        for(int l = 0; l < o.length; l++){
            if(o[l] != null){ addItem(o[l]); }
        }
    }

    public void addAllItems(List list){
        for(int l = 0; l < list.size(); l++){
            Object o = list.get(l);
            if(o != null){ addItem(o); }
        }
    }

    public void removeItemAt(int i){
        items.remove(i);
    }

    /**
     * Resets the selection index but does not repaint.
     */
    public void removeAllItems(){
        items.removeAllElements();
        currentindex = -1;
    }

    /**
     * Any out-of-range index, including -1, yields null instead of throwing.
     */
    public Object getItemAt(int index){
        if(index >= 0 && index < items.size()){
            return ((ListItem)items.get(index)).value;
        }
        return null;
    }

    public int getItemSize(){
        return items.size();
    }

    /**
     * Every item's flag is rewritten, so at most one item is flagged, and an out-of-range index
     * clears them all. Scrolling and repaint happen only when the index differs from currentindex.
     */
    public void setSelectedIndex(int index){
        for(int l = 0; l < items.size(); l++){
            ((ListItem)items.get(l)).selected = index == l;
        }
        if(index != currentindex){
            currentindex = index;
            if(index >= 0 && index < items.size()){
                scrollIndexToVisible(index);
            }

            repaint();
        }
    }

    /**
     * Matches with equals, so every item equal to o is flagged and the last match becomes
     * currentindex. If nothing matches, all flags clear but currentindex keeps its old value.
     */
    public void setSelectedItem(Object o){
        for(int l = 0; l < items.size(); l++){
            ListItem i = ((ListItem)items.get(l));
            if(i.value.equals(o)){
                currentindex = l;
                i.selected = true;
                scrollIndexToVisible(l);
            }else{
                i.selected = false;
            }
        }
        repaint();
    }

    public int getSelectedIndex(){ return currentindex; }

    public Object getSelectedItem(){
        return getItemAt(currentindex);
    }

    /**
     * Returns the first item equal to o.
     */
    public int getItemIndex(Object o){
        if(o == null){ return -1; }
        for(int l = 0; l < items.size(); l++){
            if(((ListItem)items.get(l)).value.equals(o)){
                return l;
            }
        }
        return -1;
    }

    /**
     * Keeps the old selection index across a reload. removeAllItems sets currentindex to -1, so
     * setSelectedIndex sees a change and scrolls and repaints. Example: old index 3 with 5 new
     * items reselects item 3; with 2 new items, index 3 is stored but no item is flagged.
     */
    public void setDocumentData(Object o){
        int oldindex = currentindex;
        removeAllItems();
        if(o instanceof List){
            addAllItems((List)o);
        }else if(o instanceof Object[]){
            addAllItems((Object[])o);
        }
        setSelectedIndex(oldindex);
    }

    /**
     * Builds a new Object[] of the raw values, a form setDocumentData accepts back.
     */
    public Object getDocumentData(){
        ListItem[]
            items = (ListItem[])this.items.toArray(new ListItem[this.items.size()]);
        Object[] objs = new Object[items.length];
        for(int i = 0; i < items.length; i++){
            objs[i] = items[i].value;
        }
        return objs;
    }

    public Object getFormData(){
        return getSelectedItem();
    }

    /**
     * Width follows the parent's bounds when there is a parent. Height is the item count times the
     * pitch minus half a margin, truncated: 10 items with height 16 and margin 2 give 18*10 - 1 =
     * 179.
     */
    public Vector2D getPreferredSize(Vector2D buf){
        Component parent = getParent();
        float w = parent != null ? parent.bnd.w : bnd.w;
        float h = (int)((cellHeight + cellMargin) * items.size() - cellMargin * 0.5f);
        return buf.set(w, h);
    }

    /**
     * Cast truncation rounds toward zero, so a y just above the top (between -pitch and 0) still
     * maps to row 0; points below the last row give -1.
     */
    public int locationToIndex(float _x, float _y){
        int i = _locationToIndex(_x, _y);
        if(i >= 0 && i < items.size()){ return i; }
        return -1;
    }

    /**
     * Unclamped, so _mouseDragged can tell when the pointer is above or below the visible rows.
     */
    int _locationToIndex(float _x, float _y){
        return (int)(_y / (cellHeight + cellMargin));
    }

    /**
     * Both getVisibleIndex overloads return this same array, so each call overwrites the previous
     * result.
     */
    private int[] vi = new int[2];
    public int[] getVisibleIndex(){
        int[] i = vi;
        Rect2D rect = getVisibleRect();
        i[0] = Math.max(
            0, (int)(rect.y / (cellHeight + cellMargin)));
        // Subtracting 0.01 stops a bottom edge lying exactly on a row boundary from counting the
        // next row: y 0, h 36, pitch 18 gives (int)1.99 = 1. With no items the result is -1.
        i[1] = Math.min(
            items.size() - 1, (int)((rect.y + rect.h) / (cellHeight + cellMargin) - 0.01f));
        return i;
    }

    public int[] getVisibleIndex(Rect2D rect){
        int[] i = vi;
        i[0] = Math.max(
            0, (int)(rect.y / (cellHeight + cellMargin)));
        i[1] = Math.min(
            items.size() - 1, (int)((rect.y + rect.h) / (cellHeight + cellMargin) - 0.01f));
        return i;
    }

    public void scrollIndexToVisible(int index){
        scrollRectToVisible(getItemRect(index));
    }

    /**
     * The rectangle starts at the row's top without the half-margin offset that paint adds.
     */
    public Rect2D getItemRect(int index){
        return new Rect2D(
            0f, index * (cellHeight + cellMargin), bnd.w, cellHeight);
    }

    /**
     * Out-of-range indexes do nothing, so select(-1, ...) and stepping past either end leave the
     * selection as it is. The item event fires only when postevent is set and the index actually
     * changed.
     */
    void select(int i, boolean postevent){
        if(i >= 0 && i < items.size()){
            boolean needpost = currentindex != i;
            setSelectedIndex(i);
            if(needpost && postevent){
                postItemEvent(i >= 0 && i < items.size() ? 1 : 2);
            }
        }
    }

    void changeMouseInIndex(int i){
        if(i != mouseinIndex){
            mouseinIndex = i;
            repaint();
        }
    }

    public float getCellHeight(){ return cellHeight; }
    /**
     * The increment is truncated: height 16.5 with margin 0 gives 16.
     */
    public void setCellHeight(float h){
        cellHeight = h;
        scrollable.setUnitInc(0, (int)(cellHeight + cellMargin));
    }

    public float getCellMargin(){ return cellMargin; }
    public void setCellMargin(float m){
        cellMargin = m;
        scrollable.setUnitInc(0, (int)(cellHeight + cellMargin));
    }

    /**
     * Scratch vector shared by all instances.
     */
    static final Vector2D v2_1 = new Vector2D();
    /**
     * While auto-scrolling, once the clock passes scrolltime the selection moves one row in
     * scrolldir and the next step is scheduled repeatwait later. Because select ignores
     * out-of-range rows, scrolling stops at the first or last item.
     */
    public boolean needsRepaint(Component[] buf, int[] bc){
        long t = getClock().getTime();
        if(dragscroll && t > scrolltime){
            scrolltime = t + repeatwait;
            int i = currentindex + scrolldir;
            select(i, true);
        }
        if(mousein){
            Vector2D pos = invmat.transform(v2_1.set(mousepos));
            changeMouseInIndex(locationToIndex(pos.x, pos.y));
        }
        return super.needsRepaint(buf, bc);
    }

    /**
     * Event ids are identified by the inline comments; they are handled only when selectable, and
     * the superclass processes every event in any case.
     */
    protected boolean processMouseEvent(MouseEvent e){
        if(selectable){
            switch(e.getID()){
            case 506:{ // entered
                mousein = true;
                mat.transform(mousepos.set(e.getX(), e.getY()));
            }break;
            case 507:{ // exited
                // Leaving the panel during a component drag keeps the auto-scroll running.
                if(!isDraggingComponent()){
                    dragscroll = false;
                }
                changeMouseInIndex(-1);
                mousein = false;
            }break;
            case 500:{ // clicked
                // The preceding press has already selected the row, so the action applies to it.
                if(e.getClickCount() == 2){
                    postActionEvent(e.getModifiers());
                }
                e.consume();
            }break;
            case 501:{ // pressed
                // A press outside any row gives -1, which select ignores.
                int i = locationToIndex(e.getX(), e.getY());
                select(i, true);
                if(getfocus){ requestFocus(); }

                e.consume();
            }break;
            case 502:{ // released
                dragscroll = false;

                e.consume();
            }break;
            case 504:{ // dragged
                _mouseDragged(e);

                e.consume();
            }break;
            case 503:{ // moved
                mat.transform(mousepos.set(e.getX(), e.getY()));
                e.consume();
            }break;
            default:
            }
        }
        return super.processMouseEvent(e);
    }

    /**
     * Pointer above or below the visible rows: with scroll select on, the first such event selects
     * the edge row and arms the timer, and needsRepaint does the later steps. With scroll select
     * off, select(-1) leaves the selection unchanged.
     */
    void _mouseDragged(MouseEvent e){
        Rect2D r = getVisibleRect();
        int[] vi = getVisibleIndex(r);
        int i = _locationToIndex(e.getX(), e.getY());
        if(i < vi[0]){
            if(enablescrollselect){
                if(!dragscroll){
                    scrolltime = getClock().getTime();
                    select(vi[0], true);
                }
                dragscroll = true;
                repeatwait = 50;
                scrolldir = -1;
            }else{
                select(-1, true);
            }
        }else if(i > vi[1]){
            if(enablescrollselect){
                if(!dragscroll){
                    scrolltime = getClock().getTime();
                    select(vi[1], true);
                }
                dragscroll = true;
                repeatwait = 50;
                scrolldir = 1;
            }else{
                select(-1, true);
            }
        }else{
            // With scroll select off, a pointer outside the bounds or inside the top or bottom
            // margin selects nothing; otherwise reaching a new row stops auto-scroll and selects
            // that row.
            float ry = e.getY() + p.y;
            if(!enablescrollselect
              && (e.getX() < 0 || e.getX() >= bnd.w || ry < cellMargin || ry >= bnd.h - cellMargin)){
                select(-1, true);
            }else if(i != currentindex){
                dragscroll = false;
                select(i, true);
            }
        }
        // Keeps mousepos current so the next needsRepaint computes hover correctly.
        mat.transform(mousepos.set(e.getX(), e.getY()));
    }

    protected boolean processKeyEvent(KeyEvent e){
        switch(e.getID()){
        case 401:{ // key pressed
            if(_keyPressed(e)){ e.consume(); }
        }break;
        default:
        }
        return super.processKeyEvent(e);
    }

    /**
     * Returns true only for enter, up and down, which tells processKeyEvent to consume the event.
     * With no selection, down selects row 0, while up gives -2, which select ignores.
     */
    boolean _keyPressed(KeyEvent e){
        switch(e.getKeyCode()){
        case 10: // enter
            postActionEvent(e.getModifiers());
            e.consume();
            break;
        case 38: // up
            select(currentindex - 1, true);
            e.consume();
            break;
        case 40: // down
            select(currentindex + 1, true);
            e.consume();
            break;
        default:
            return false;
        }
        return true;
    }
    
    /**
     * The event carries the command string set through setActionCommand, which may be null.
     */
    protected void postActionEvent(int modif){
        ActionEvent e = new ActionEvent(33024, modif, getActionCommand());
        e.setSource(this);
        KWTManager.getEventQueue().postEvent(e);
    }

    /**
     * select calls this after setSelectedIndex, so the event carries the newly selected item.
     */
    protected void postItemEvent(int statechange){
        ItemEvent e = new ItemEvent(
            this, 12580, getSelectedItem(), statechange);
        e.setSource(this);
        KWTManager.getEventQueue().postEvent(e);
    }

    /**
     * The Scrollable methods all forward to the DefaultScrollable.
     */
    public int getScrollBlockInc(Scrollbar bar, int dir){
        return scrollable.getScrollBlockInc(bar, dir);
    }

    public int getScrollTrack(Scrollbar bar, int pos){
        return scrollable.getScrollTrack(bar, pos);
    }

    public int getScrollUnitInc(Scrollbar bar, int dir){
        return scrollable.getScrollUnitInc(bar, dir);
    }

    /**
     * Pairs a value with its selection flag; setSelectedIndex and setSelectedItem keep the flags
     * up to date.
     */
    protected static class ListItem {
        boolean
            selected;
        Object
            value;
        ListItem(Object o, boolean selected){
            value = o;
            this.selected = selected;
        }
        public boolean isSelected(){
            return selected;
        }
        public Object getValue(){
            return value;
        }
    }

    /**
     * Only visible rows are painted, and rows start half a margin down, truncated: first visible
     * row 3, pitch 18, margin 2 gives 3*18 + 1 = 55. super.paint runs last, so children draw over
     * the cells.
     */
    public void paint(KWTGraphics g){
        float cellheight = getCellHeight();
        float cellmargin = getCellMargin();
        ListCellRenderer renderer = getListCellRenderer();

        int[] di = getVisibleIndex();
        // An empty list gives di[1] = -1 and returns early, so children are not painted either.
        if(di[0] >= items.size() || di[1] < 0){
            return;
        }
        float iy = (int)(di[0] * (cellheight + cellmargin) + cellmargin * 0.5f);

        Figure f;
        for(int l = di[0]; l <= di[1]; l++){
            f = renderer.getListCellRendererFigure(
                this, getItemAt(l), l, getViewState(l));
            f.setRect(0, iy, bnd.w, cellheight);

            f.paint(g);
            iy += cellheight + cellmargin;
        }
        super.paint(g);
    }

    // For ListCellRenderer
    int getViewState(int index){
        // A disabled panel reports state 1 before the index is checked.
        if(!isEnabled()){ return 1; }
        ListItem item = null;
        // An index with no item yields -1.
        try{
            item = (ListItem)items.get(index);
        }catch(Exception e){
            return -1;
        }
        // When framepos truncates to 1, every row reports 0; at 2, only selected rows show state 4
        // and hover is ignored.
        switch((int)framepos){
        case 1:
            return 0;
        case 2:
            return item.isSelected() ? 4 : 0;
        default:
        }
        // Otherwise: selected and hovered gives 4, selected gives 2, hovered gives 3, neither
        // gives 0.
        if(item.isSelected()){
            return index == getMouseinIndex() ? 4 : 2;
        }
        return index == getMouseinIndex() ? 3 : 0;
    }

    public int getMouseinIndex(){
        return mouseinIndex;
    }

    /**
     * Created on first request; each panel keeps one instance.
     */
    private ListItemDragSource
        lids;
    public ListItemDragSource getListItemDragSource(){
        if(lids == null){ lids = new ListItemDragSource(); }
        return lids;
    }
    public class ListItemDragSource
    implements DragSource, DragSourceDrawable {
        int dragindex;
        Object dragsourcedata;
        /**
         * Records the row under the drag start along with its value; a point off the rows refuses
         * the drag.
         */
        public boolean acceptDrag(DragSourceEvent e){
            dragindex = locationToIndex(e.getX(), e.getY());
            if(dragindex >= 0){
                dragsourcedata = getItemAt(dragindex);
                return true;
            }
            dragsourcedata = null;
            return false;
        }
        public DragSourceDrawable getDragSourceDrawable(){ return this; }
        public Object getDragSourceData(){ return dragsourcedata; }
        /**
         * Bounds relative to the pointer: y is minus the pointer's offset within its row, so y 40
         * with pitch 18 gives -4.
         */
        public Rect2D getDragSourceBounds(float x, float y, Rect2D r){
            return r.set(-x, -(y % (cellHeight + cellMargin)), bnd.w, cellHeight);
        }
        /**
         * Draws the captured item at the origin with view state 4.
         */
        public void paintDragSource(KWTGraphics g){
            ListCellRenderer renderer = getListCellRenderer();
            Figure f = renderer.getListCellRendererFigure(
                ListPanel.this, dragsourcedata, dragindex, 4);
            f.setRect(0, 0, bnd.w, cellHeight);
            f.paint(g);
        }
    }
}
