package raldelin.kwt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.dnd.DragSource;
import raldelin.kwt.dnd.DragSourceDrawable;
import raldelin.kwt.dnd.DragSourceEvent;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

/**
 * This class is to create a component to show a list of the contents flexively.
 */
public class ArrayPanel extends Container implements Scrollable, DropTarget
{
/** static paramid of next adding parameter set definition. */
public static final int PARAM_PARAMLIST =                  28;
/** static paramid of next adding parameter set definition. */
public static final int PARAM_SELECTEDINDEX =              31;
/** static paramid of next adding parameter set definition. */
public static final int PARAM_EXTEND_DIRECTION =           32;
/** static paramid of next adding parameter set definition. */
public static final int PARAM_NUM_COLUMN =                 33;
/** static paramid of next adding parameter set definition. */
public static final int PARAM_MARGIN =                     34;
/** static paramid of next adding parameter set definition. */
public static final int PARAM_ENTER_STROKE =               35;
/** static paramid of next adding parameter set definition. */
public static final int PARAM_SELECT_STROKE =              36;

/**
 * @constant name of method to be played when an item is selected.
 * @see KWTMethod
 */
public static final String METHOD_SELECTED = "selected";
/**
 * @constant name of method to be played when a selected item is deselected.
 * @see KWTMethod
 */
public static final String METHOD_DEFAULT = "default";
/**
 * @constant name of method to be played when an item is entered by a mouse cursor.
 * @see KWTMethod
 */
public static final String METHOD_ENTER = "enter";
/**
 * @constant name of method to be played when an item is selected and also is entered by a mouse cursor.
 * @see KWTMethod
 */
public static final String METHOD_ENTER_SEL = "enter_sel";

/**
 * returns the default cell height of the ArrayPanel.
 */
public static final int DEFAULT_CELLHEIGHT = 16;
/**
 * returns the default cell width of the ArrayPanel.
 */
public static final int DEFAULT_CELLWIDTH = 40;
/**
 * returns the default cell margin of the ArrayPanel.
 */
public static final int DEFAULT_CELLMARGIN = 0;

/** contains descriptions of parameters that this Component has. */
private static final ParamDesc[] paramDescs = {
    new ParamDesc("CONTENTS", 28, 18, true, true),
    new ParamDesc("EXTEND DIRECTION", 32, 19, true, true,
        new Object[] {new String[] {"DOWNWARD", "RIGHTWARD"}, "direction"}),
    new ParamDesc("NUM OF COLUMN", 33, 4, true, true,
        new float[] {0.5f, 1, 1, 20}),
    new ParamDesc("MARGIN", 34, 4, true, true,
        new float[] {0.5f, 1, 1, 200}),
    new ParamDesc("ENTER STROKE", 35, 20, true, true),
    new ParamDesc("SELECT STROKE", 36, 20, true, true),
};

/** height of each preview rectangle. */
private static final int HEIGHT = 80;
/** width of each preview rectangle. */
private static final int WIDTH = 100;

/** containts geometric data to be painted only if the ArrayPanel belongs to no Container. */
private static final Rectangle[] rectForPreview = new Rectangle[] {
    new Rectangle(00, 00, WIDTH, HEIGHT, 0),
    new Rectangle(WIDTH, 00, WIDTH, HEIGHT, 0),
    new Rectangle(WIDTH + WIDTH, 00, WIDTH, HEIGHT, 0),
    new Rectangle(00, HEIGHT, WIDTH, HEIGHT, 0),
    new Rectangle(WIDTH, HEIGHT, WIDTH, HEIGHT, 0),
};

/** stroke to paint rectForPreview. */
private static final Stroke strokeForPreview = new Stroke(new KWTColor(180, 180, 180, 255), 5);

/** flag to represent whether to trust the value of each ListItemComponent. */
private boolean trustComponentValue = false;
/** list of the items contained by this panel. */
protected final ArrayList items = new ArrayList();
/** value to represent column number. */
private int column = 1;
/** value to represent direction. 0 means downward, and 1 means rightward. */
private int extendDirection = 0;
/** stroke to be painted in order to represent an item is entered to the position of its cell. */
private final StrokeSet enterStroke = new StrokeSet();
/** stroke to be painted in order to represent an item at the position of its cell is selected. */
private final StrokeSet selectStroke = new StrokeSet();
/** string this component sends to the listener when it's selected. */
private String commandstr;
/** shows the integer value of the selected item. */
private int currentindex = -1;
/** shows the integer value of the item that seems to be to be entered by a mouse cursor. */
private int mouseinIndex = -1;

/** flag to represent cursor is entered or not the region of this component. */
private boolean mousein = false;
/** record last position of a mouse cursor. */
private final Vector2D mousepos = new Vector2D();

/** height of a cell. */
private float cellHeight;
/** width of a cell. */
private float cellWidth;
/** margin of a cell. */
private float cellMargin;
/** flag to represent this component is selectable. */
private boolean selectable = true;
/** scrolling behaviour this panel delegates to. */
private DefaultScrollable scrollable;
/** parameter list given as the contents of this panel. */
private ParamList paramList;
/** library this component refers to. */
private Library library;
/** combinations of ID of ListItemComponent of an item and its corresponding Entry constructor. */
private final ItemClassTable itemClassTable = new ItemClassTable();

/** work buffer. */
private final Vector2D v2_1 = new Vector2D();
/** string to represent unique identifier. */
private final String myid;
/** type of cursor. */
private final KWTCursor curs;
/** flag to represent whose data is changed. */
private volatile boolean updated = false;
/** x position of this component positioned at the last time of paint(). */
private volatile float prevPosX;
/** y position of this component positioned at the last time of paint(). */
private volatile float prevPosY;

/**
 * Constructor create this panel empty.
 */
public ArrayPanel()
{
    // The scrollable must be set first, because the cell setters below write unit increments into
    // it.
    setScrollable(new DefaultScrollable());
    setCellHeight(DEFAULT_CELLHEIGHT);
    setCellWidth(DEFAULT_CELLWIDTH);
    setCellMargin(DEFAULT_CELLMARGIN);
    curs = KWTManager.getLibrary().getCursor("finger");
    setCursor(curs);
    library = KWTManager.getLibrary();
    myid = String.valueOf(hashCode()).intern();
}

/**
 * {@inheritDoc}
 */
public ContainerData extractContainerData()
{
    //remove params about parent's frame for motion object.
    int cnt = getComponentCount();
    // Strips the parent-frame place parameters from each child's motion before the data is
    // extracted.
    for (int i = 0; i < cnt; i++) {
        Component c = componentAt(i);
        Motion.removePlaceParam(c.getEntry().motion);
    }
    ContainerData cd = super.extractContainerData();
    cd.setBuildClsName(getClass().getName());
    return cd;
}

/**
 * {@inheritDoc}
 */
protected void finishContainerData()
{
    // An empty panel keeps its current cell size and templates.
    int cnt = getComponentCount();
    if (cnt == 0) return;

    library = KWTManager.getLibrary();
    Component c = componentAt(0);
    // Cell size is taken from the first child.
    setCellHeight(c.bnd.h);
    setCellWidth(c.bnd.w);

    // Every built child is recorded as a template before it is removed, so later items can be made
    // in its image.
    for (int i = 0; i < cnt; i++) {
        c = componentAt(i);
        itemClassTable.keepContainerData(c);
    }

    // Outside builder mode the template children are cleared, leaving the panel empty until items
    // are added.
    if (ContainerAccessorForBuilder.isBuilderMode()) {
        //this panel is for RaldelinBuilder's preview now.
        //don't remove any components from the array.
        revalidate();
    } else {
        clear();
        revalidate();
    }
}

/**
 * add an object to this panel as a ListItem.
 *
 * @param c Component to be added as a list item.
 */
public ComponentEntry add(Component c)
{
    itemClassTable.keepContainerData(c);
    updated = true;
    return super.add(c);
}

/**
 * {@inheritDoc}
 */
public FigureEntry addFigure(Figure fig)
{
    // Figures are not laid out as items; the entry is returned without being added to this panel.
    FigureEntry e = new FigureEntry();
    e.changeContainerChild(fig);
    return e;
}

/**
 * play the method with the specified name in the specified component if it's equipped with a method to be played.
 */
private void playMethod(Component c, String name)
{
    // Only enabled containers play methods; other children are left alone.
    if (c instanceof Container && c.isEnabled()) {
        Container cc = (Container)c;
        KWTMethod dm = cc.getMethod(name);
        if (dm != null) cc.performMethod(dm);
    }
}

/**
 * select the specified component.
 */
public boolean selectComponent(Component c)
{
    // The child's entry name holds its index as set in revalidate(). A name that does not parse
    // leaves -1, which matches no child. The result is always false.
    ComponentEntry ce = (ComponentEntry)entryOf(c);
    if (ce != null) {
        String name = ce.getName();
        int idx = -1;
        try {
            idx = Integer.parseInt(name);
        } catch(Exception e) {
        }
        if (c == this.getComponentAt(idx)) {
            select(idx, true);
        }
    }
    return false;
}

/**
 * {@inheritDoc}
 */
public void actionPerformed(ActionEvent e)
{
    Object o = e.getSource();
    if (o instanceof Component) {
        selectComponent((Component)o);
        super.actionPerformed(e);
    }
}

/**
 * set parameterlist of this panel.
 */
private void setParamList(ParamList paramList)
{
    this.paramList = paramList;
    setDocumentData(paramList);
}

/**
 * change the number of column of this component with the specified number.
 */
private void setNumColumn(int col)
{
    column = col;
    revalidate();
}

/**
 * change the value of extend direction of this componentwith the specified value.
 */
private void setExtendDirection(int dir)
{
    extendDirection = dir;
    revalidate();
}

/**
 * {@inheritDoc}
 */
public int getParamDescList(ParamDesc[] buf)
{
    int c = super.getParamDescList(buf);
    // buf must have room for the superclass's descriptors plus the six declared here.
    for (int i = 0; i < paramDescs.length; i++) buf[c++] = paramDescs[i];
    return c;
}

/**
 * {@inheritDoc}
 */
public void setParam(int id, Object o)
{
    switch (id) {
    case PARAM_PARAMLIST:
        setParamList((ParamList)o);
        break;
    case PARAM_SELECTEDINDEX:
        setSelectedIndex(((int[])o)[0]);
        break;
    case PARAM_EXTEND_DIRECTION:
        // true in the first slot means DOWNWARD (0); getParam() returns one flag per direction.
        setExtendDirection(((boolean[])o)[0] ? 0 : 1);
        break;
    case PARAM_NUM_COLUMN:
        setNumColumn(((int[])o)[0]);
        break;
    case PARAM_MARGIN:
        // The margin is assigned directly rather than through setCellMargin(). The scroll unit
        // increments pick it up only when revalidate() resets the cell size from a child.
        cellMargin = ((int[])o)[0];
        revalidate();
        break;
    case PARAM_ENTER_STROKE:
        enterStroke.set((StrokeSet)o);
        break;
    case PARAM_SELECT_STROKE:
        selectStroke.set((StrokeSet)o);
        break;
    default:
        super.setParam(id, o);
        break;
    }
}

/**
 * {@inheritDoc}
 */
public Object getParam(int id)
{
    switch (id) {
    case PARAM_PARAMLIST:
        return paramList;
    case PARAM_SELECTEDINDEX:
        return new int[] {getSelectedIndex()};
    case PARAM_EXTEND_DIRECTION:
        return new boolean[] {extendDirection == 0, extendDirection == 1};
    case PARAM_NUM_COLUMN:
        return new int[] {column};
    case PARAM_MARGIN:
        return new int[] {(int)cellMargin};
    case PARAM_ENTER_STROKE:
        return enterStroke;
    case PARAM_SELECT_STROKE:
        return selectStroke;
    default:
        return super.getParam(id);
    }
}

/**
 * sets the command string sent with action events.
 */
public void setActionCommand(String command)
{
    commandstr = command;
}

/**
 * returns the command string sent with action events.
 */
public String getActionCommand()
{
    return commandstr;
}

/**
 * change the value of {@link #trustComponentValue}.
 */
public void trustComponentValue(boolean trust)
{
    trustComponentValue = trust;
}

/**
 * returns {@link #selectable}.
 */
public boolean isSelectable()
{
    return selectable;
}

/**
 * sets the value of this component's selectable with the specified value.
 */
public void setSelectable(boolean selectable)
{
    this.selectable = selectable;
}

/**
 * sets the value of this component's scrollable with the specified value.
 */
public void setScrollable(DefaultScrollable scrollable)
{
    this.scrollable = scrollable;
}

/**
 * {@inheritDoc}
 */
public void revalidate()
{
    // Lays children out in index order and sizes the panel to their extent. With DOWNWARD, 2
    // columns, margin 0 and 40x16 cells: item 0 goes to (0,0), item 1 to (40,0) and item 2 to
    // (0,16), giving bnd 80x32. With RIGHTWARD, "column" is the number of cells stacked in each
    // vertical run before a new run starts to the right.
    int nexty, nextx;
    int x = (int)cellMargin;
    int y = (int)cellMargin;
    int cnt = getComponentCount();
    if (cnt > 0) {
        Component c = componentAt(0);
        setCellHeight(c.bnd.h);
        setCellWidth(c.bnd.w);
    }
    int currx = (int)cellMargin;
    int prevx = (int)cellMargin;
    int curry = (int)cellMargin;
    int prevy = (int)cellMargin;
    int maxWidth = 0, maxHeight = 0;
    for (int i = 0; i < cnt; i++) {
        Component c = componentAt(i);
        // The entry name is set to the index as a string; selectComponent() parses it back, so
        // this must stay in step with the child order.
        c.getEntry().setName(String.valueOf(i));
        // Removing before adding keeps a child from being registered twice when revalidate() runs
        // more than once.
        c.removeActionListener(this);
        Motion.removePlaceParam(c.getEntry().motion);
        c.addActionListener(this);
        if (dragEnabled && !(c instanceof AbstractButton)) {
            c.setMouseAccessible(false);
        }
        int col = i % column;
        int row = i / column;//not used.
        // Cells after the first in a row (DOWNWARD) or run (RIGHTWARD) continue from the previous
        // cell. The other coordinate keeps the largest far edge so far, so a taller or wider cell
        // pushes the next row or run further out.
        if (column > 1 && col != 0) {
            if (extendDirection == 0) {
                x = prevx;
                prevx = x + (int)c.bnd.w + (int)cellMargin;
                nexty = y + (int)c.bnd.h + (int)cellMargin;
                if (nexty > prevy) prevy = nexty;
            } else {
                y = prevy;
                prevy = y + (int)c.bnd.h + (int)cellMargin;
                nextx = x + (int)c.bnd.w + (int)cellMargin;
                if (nextx > prevx) prevx = nextx;
            }
        } else {
            if (extendDirection == 0) {
                x = (int)cellMargin;
                prevx = x + (int)c.bnd.w + (int)cellMargin;
                y = prevy;
                prevy = y + (int)c.bnd.h + (int)cellMargin;
            } else {
                x = prevx;
                prevx = x + (int)c.bnd.w + (int)cellMargin;
                y = (int)cellMargin;
                prevy = y + (int)c.bnd.h + (int)cellMargin;
            }
        }
        if (prevx > maxWidth) maxWidth = prevx;
        if (prevy > maxHeight) maxHeight = prevy;
        c.setPosition(x, y);
        c.updateLayout();
    }
    bnd.w = maxWidth;
    bnd.h = maxHeight;
    Component parent = getParent();
    if (parent != null) {
        float width = Math.min(parent.bnd.w, this.bnd.w);
        float height = Math.min(parent.bnd.h, this.bnd.h);
        // Block increments are half of the visible extent; ord 0 is vertical (height) and 1 is
        // horizontal (width), matching setCellHeight() and setCellWidth().
        scrollable.setBlockInc(0, (int)height / 2);
        scrollable.setBlockInc(1, (int)width / 2);
    }
    super.revalidate();
    // Forces the next paint() to recompute the visible index range.
    updated = true;
}

/**
 * adds the specified object to the end of this component as an item.
 *
 * @param o object to be added as this component's item.
 */
public void addItem(Object o)
{
    // items and the children are kept in parallel: items.get(i) pairs with componentAt(i).
    MakingComponentInfo info = itemClassTable.makeItemComponent(o);
    if (info == null) return;
    ComponentEntry ce = super.add(info.c);
    ce.motion = info.m;
    info.c.setDocumentData(o);
    items.add(new ListItem(o, false));
}

/**
 * adds the specified object to the specified index in this component.
 *
 * @param o object to be added as this component's item.
 * @param i inserted position in this component.
 */
public void addItemAt(int i, Object o)
{
    MakingComponentInfo info = itemClassTable.makeItemComponent(o);
    // The component goes in at the same index as the item, so items.get(i) keeps pairing with
    // componentAt(i), and a selection at or after i moves with its item.
    ComponentEntry ce = i < getComponentCount()
        ? (ComponentEntry)super.insert(info.c, componentAt(i).getEntry()) : super.add(info.c);
    ce.motion = info.m;
    info.c.setDocumentData(o);
    items.add(i, new ListItem(o, false));
    if (currentindex >= i) currentindex++;
}

/**
 * adds all the objects in the specified array as items.
 */
public void addAllItems(Object[] o)
{
    // Capacity is reserved once for the whole batch before the items are added one by one.
    ensureCapacity(o.length + getComponentCount());
    ensureComponentCapacity(o.length + getComponentCount());
    for (int l = 0; l < o.length; l++) {
        addItem(o[l]);
    }
}

/**
 * adds all the objects in the specified list as items.
 */
public void addAllItems(List list)
{
    ensureCapacity(list.size() + getComponentCount());
    ensureComponentCapacity(list.size() + getComponentCount());
    for (int l = 0; l < list.size(); l++) {
        Object o = list.get(l);
        addItem(o);
    }
}

/**
 * removes an item at the specified index from this component.
 *
 * @param i index of an item to be removed from this component.
 */
public void removeItemAt(int i)
{
    items.remove(i);
    Component c = componentAt(i);
    remove(c);
    // Keeps the selection on the same item after the removal shifts later indices down; removing
    // the selected item clears the selection.
    if (currentindex > i) {
        currentindex--;
    } else if (currentindex == i) {
        currentindex = -1;
    }
    updated = true;
}

/**
 * remove all items contained by this component.
 */
public void removeAllItems()
{
    items.clear();
    clear();
    currentindex = -1;
    updated = true;
}

/**
 * returns the object item at the especified index.
 *
 * @param index
 * @return the listitem object item at the index.
 */
public Object getItemAt(int index)
{
    if (index < 0 || index >= items.size()) return null;
    // When trustComponentValue is set, the item component's own document data is returned instead
    // of the value stored on add, so edits made in the component are seen.
    return trustComponentValue ? getComponentAt(index).getDocumentData() : ((ListItem)items.get(index)).value;
}

/**
 * returns an object contained by the component at the specified index.
 *
 * @param index index of component in this panel.
 */
public Object getItemAtComponent(int index)
{
    if (index < 0 || index >= items.size()) return null;
    return componentAt(index).getDocumentData();
}

/**
 * returns a component at the specified index.
 *
 * @param index index of component in this panel.
 */
public Component getComponentAt(int index)
{
    if (index < 0 || index >= getComponentCount()) return null;
    return componentAt(index);
}

/**
 * returns all components contained by this panel.
 */
public Component[] getAllComponents()
{
    int sz = getComponentCount();
    Component[] cs = new Component[sz];
    for (int i = 0; i < sz; i++) cs[i] = componentAt(i);
    return cs;
}

/**
 * returns the size of items contained by this panel.
 */
public int getItemSize()
{
    return items.size();
}

/**
 * sets value to specify currently selected-item.
 *
 * @param index index of selected-item.(-1 means there is no selected-item)
 */
public void setSelectedIndex(int index)
{
    // Every item's selected flag is reset. The selected and default methods are played only when
    // the index changes, but the ListItemComponent callbacks run on every call. An index out of
    // range clears the selection.
    int oldindex = currentindex;
    for (int l = 0; l < items.size(); l++) {
        ((ListItem)items.get(l)).selected = index == l;
    }
    if (index != currentindex) {
        if (oldindex >= 0 && oldindex < items.size()) {
            Component c = componentAt(oldindex);
            playMethod(c, METHOD_DEFAULT);
        }
        if (index >= 0 && index < items.size()) {
            Component c = componentAt(index);
            playMethod(c, METHOD_SELECTED);
        }
        currentindex = index;
        if (index >= 0 && index < items.size()) scrollIndexToVisible(index);
        repaint();
    }
    if (oldindex >= 0 && oldindex < items.size()) {
        Component c = componentAt(oldindex);
        if (c instanceof ListItemComponent && c.isEnabled()) {
            ((ListItemComponent)c).selected(false);
        }
    }
    if (index >= 0 && index < items.size()) {
        Component c = componentAt(index);
        if (c instanceof ListItemComponent && c.isEnabled()) {
            ((ListItemComponent)c).selected(true);
        }
    }
}

/**
 * sets an object corresponding to the selected-item.
 *
 * @param o object of the selected-item.
 */
public void setSelectedItem(Object o)
{
    // Selects the first item equal to o. No methods are played and no ListItemComponent callbacks
    // are made here.
    currentindex = -1;
    for (int l = 0; l < items.size(); l++) {
        ListItem i = (ListItem)items.get(l);
        Object item = getItemAt(l);
        if (currentindex < 0 && item != null && item.equals(o)) {
            currentindex = l;
            i.selected = true;
            scrollIndexToVisible(l);
        } else {
            i.selected = false;
        }
    }
    repaint();
}

/**
 * returns the index of the selected-item.
 *
 * @return index of this panel's selected-item.(-1 means there is no selected-item)
 */
public int getSelectedIndex()
{
    return currentindex;
}

/**
 * returns the currently selected-item.
 *
 * @return object of this panel's selected-item.(null means there is no selected-item)
 */
public Object getSelectedItem()
{
    return getItemAt(currentindex);
}

/**
 * returns the index of the specified object item in this panel.
 *
 * @param o item whose index will be returned.
 * @return index of the specified object item in this panel.
 */
public int getItemIndex(Object o)
{
    // Compares with equals() and returns the first match; null never matches.
    if (o == null) return -1;
    for (int l = 0; l < items.size(); l++) {
        Object item = getItemAt(l);
        if (item != null && item.equals(o)) {
            return l;
        }
    }
    return -1;
}

/**
 * {@inheritDoc}
 */
public void setDocumentData(Object o)
{
    // The old selection index is reapplied to the new contents. Data that is neither a List nor an
    // Object[] leaves the panel empty.
    int oldindex = currentindex;
    removeAllItems();
    if (o instanceof List) {
        addAllItems((List)o);
    } else if (o instanceof Object[]) {
        addAllItems((Object[])o);
    }
    setSelectedIndex(oldindex);
    revalidate();
}

/**
 * {@inheritDoc}
 */
public Object getDocumentData()
{
    // Copies the items under PAINT_LOCK so the list cannot change while painting reads it.
    synchronized (KWTManager.PAINT_LOCK) {
        Object[] objs = new Object[items.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = getItemAt(i);
        }
        return objs;
    }
}

/**
 * {@inheritDoc}
 */
public Object getFormData()
{
    return getSelectedItem();
}

/**
 * returns the index of the item at the specified location from the top-left corner of this component.
 *
 * @param _x x coordinate of the location.
 * @param _y y coordinate of the location.
 * @return index of its item.(-1 means there is not an item at the location)
 */
public int locationToIndex(float _x, float _y)
{
    // Disabled item components are treated as empty cells.
    int i = _locationToIndex(_x, _y);
    if (i < 0 || i >= items.size()) return -1;
    Component c = componentAt(i);
    return c != null && c.isEnabled() ? i : -1;
}

/** internal method for locationToIndex(). */
private int _locationToIndex(float _x, float _y)
{
    // With more than one template, cells may differ in size, so hits are tested against real child
    // bounds. Otherwise grid arithmetic is used: with 40x16 cells, margin 0, 2 columns, DOWNWARD,
    // the point (50,20) gives xidx 1 and yidx 1, so index 3.
    if (itemClassTable.size() > 1) {
        return _findComponentIndex(_x, _y);
    }
    int xidx = (int)(_x / (cellWidth + cellMargin));
    int yidx = (int)(_y / (cellHeight + cellMargin));
    if (extendDirection == 0) {
        // A point past the last column lies outside the grid, so it maps to no index.
        if (xidx >= column) return -1;
        return xidx + yidx * column;
    }
    if (yidx >= column) return -1;
    return yidx + xidx * column;
}

/**
 * find component which contains the specified point.
 *
 * @param _x x coordinate of the point.
 * @param _y y coordinate of the point.
 * @return index of the component.
 */
private int _findComponentIndex(float _x, float _y)
{
    synchronized (KWTManager.PAINT_LOCK) {
        int sz = getComponentCount();
        for (int i = 0; i < sz; i++) {
            Component c = componentAt(i);
            if ((_x >= c.p.x) && (_x < c.p.x + c.bnd.w) &&
                (_y >= c.p.y) && (_y < c.p.y + c.bnd.h)) return i;
        }
        return -1;
    }
}

/**
 * set the range of the indexes to draw with the specified rectangle.
 *
 * @param rect rectangle area where indexes to draw will be calculated.
 * @param vi vi[0] is set to the first index to draw.
 *           vi[1] is set to the last index to draw.
 *           ArrayPanel will paint from rect.x to rect.x+rect.w and from rect.y to rect.y+rect.h.
 */
private int[] getIndicesToDraw(Rect2D rect, int[] vi) {

    // In builder mode the range is computed even with no items, so the preview children are still
    // painted.
    if (items.size() == 0 && !ContainerAccessorForBuilder.isBuilderMode()) {
        vi[1] = vi[0] = -1;
        return vi;
    }

    // The hit-test path returns -1 in the margin gaps, so four probe points, with and without the
    // margin offset, are tried before falling back to index 0.
    vi[0] = Math.max(-1, _locationToIndex(rect.x + cellMargin, rect.y + cellMargin));
    if (vi[0] < 0) vi[0] = Math.max(-1, _locationToIndex(rect.x + cellMargin, rect.y));
    if (vi[0] < 0) vi[0] = Math.max(-1, _locationToIndex(rect.x            , rect.y + cellMargin));
    if (vi[0] < 0) vi[0] = Math.max(-1, _locationToIndex(rect.x            , rect.y));
    if (vi[0] < 0) vi[0] = 0;

    if (vi[0] < getComponentCount()) {
        float bottom_x = rect.x + rect.w - cellMargin;
        float bottom_y = rect.y + rect.h - cellMargin;
        int bottom = vi[0];
        // The scan moves forward from the first visible index and stops once a child starts past
        // the bottom (DOWNWARD) or right edge (RIGHTWARD). This relies on children being ordered
        // along the extend direction, as revalidate() lays them out.
        if (extendDirection == 0) {
            for (int k = vi[0]; k < getComponentCount(); k++) {
                Component c = componentAt(k);
                if (c.p.x <= bottom_x && c.p.y <= bottom_y) bottom = k;
                if (c.p.y > bottom_y) break;
            }
        } else {
            for (int k = vi[0]; k < getComponentCount(); k++) {
                Component c = componentAt(k);
                if (c.p.x <= bottom_x && c.p.y <= bottom_y) bottom = k;
                if (c.p.x > bottom_x) break;
            }
        }
        vi[1] = bottom;
    } else {
        vi[0] = vi[1] = -1;
    }
    return vi;
}

/**
 * scrolls this panel so that the item at the specified index is visible.
 */
public void scrollIndexToVisible(int index)
{
    Rect2D r = getItemRect(index);
    if (r != null) scrollRectToVisible(r);
}

/** used by getItemRect(). */
private final Rect2D itemRect = new Rect2D();
/**
 * returns the rectangle of the cell of the item at the specified index.
 *
 * @param index
 * @return a rectangle containing the item at the specified index.
 */
private Rect2D getItemRect(int index)
{
    // Returns the shared itemRect, which the next call overwrites, so callers must not keep it.
    // The grid formula mirrors revalidate() only when all cells have the same size. For example,
    // index 3 with 2 columns, DOWNWARD, 40x16 cells and margin 2 gives x = 1*42+2 = 44 and y =
    // 1*18+2 = 20.
    int x, y;
    if (index < 0 || index >= items.size()) return null;

    if (itemClassTable.size() > 1) {
        Component c = getComponentAt(index);
        if (c != null) {
            itemRect.set(c.p.x, c.p.y, c.bnd.w, c.bnd.h);
            return itemRect;
        } else {
            return null;
        }
    }

    int col = index % column;
    int row = index / column;
    if (column > 1 && col != 0) {
        if (extendDirection == 0) {
            x = col * (int)(cellWidth + cellMargin) + (int)cellMargin;
            y = row * (int)(cellHeight + cellMargin) + (int)cellMargin;
        } else {
            x = row * (int)(cellWidth + cellMargin) + (int)cellMargin;
            y = col * (int)(cellHeight + cellMargin) + (int)cellMargin;
        }
    } else {
        if (extendDirection == 0) {
            x = (int)cellMargin;
            y = row * (int)(cellHeight + cellMargin) + (int)cellMargin;
        } else {
            x = row * (int)(cellWidth + cellMargin) + (int)cellMargin;
            y = (int)cellMargin;
        }
    }
    // Pulls the rectangle up so it does not extend below the panel's bottom edge.
    if (y + cellHeight > this.bnd.h) {
        y -= (int)(y + cellHeight - this.bnd.h);
    }
    itemRect.set(x, y, cellWidth, cellHeight);
    return itemRect;
}

/**
 * sets 'selected' flag to the index.
 *
 * @param i
 * @param postevent
 */
void select(int i, boolean postevent)
{
    // Out-of-range indices are ignored. An event is posted only when the selection changes, and
    // statechange is always 1 here.
    if (i < 0 || i >= items.size()) return;
    boolean needpost = (currentindex != i);
    setSelectedIndex(i);
    if (needpost && postevent) postItemEvent((i >= 0 && i < items.size()) ? 1 : 2);
}

/**
 * change index currently mouse's position is pointing.
 */
void changeMouseInIndex(int i)
{
    // The previously hovered cell goes back to its selected or default look, and the new one plays
    // enter or enter_sel depending on whether it is the selection.
    int mIndex = mouseinIndex;
    if (i != mIndex) {
        Component prev = mIndex >= 0 && mIndex < items.size() ? componentAt(mIndex) : null;
        Component next = i >= 0 && i < items.size() ? componentAt(i) : null;
        if (mIndex != currentindex && prev != null) playMethod(prev, METHOD_DEFAULT);
        if (mIndex == currentindex && prev != null) playMethod(prev, METHOD_SELECTED);
        if (i != currentindex && i >= 0) playMethod(componentAt(i), METHOD_ENTER);
        if (i == currentindex && i >= 0) playMethod(componentAt(i), METHOD_ENTER_SEL);
        if (prev instanceof ListItemComponent) ((ListItemComponent)prev).mouseEntered(false);
        if (next instanceof ListItemComponent) ((ListItemComponent)next).mouseEntered(true);
        mouseinIndex = i;
        repaint();
    }
}

/**
 * returns the cell height of the ArrayPanel.
 */
public float getCellHeight()
{
    return cellHeight;
}

/**
 * sets the default cell height of the ArrayPanel.
 * this is NOT the actual cell height showed on the panel.
 */
public void setCellHeight(float h)
{
    cellHeight = h;
    // The unit increment is half the cell pitch: a 16-high cell with margin 0 scrolls 8 per unit.
    scrollable.setUnitInc(0, (int)(cellHeight + cellMargin) / 2);
}

/**
 * sets the default cell width of the ArrayPanel.
 * this is NOT the actual cell width showed on the panel.
 */
public void setCellWidth(float w)
{
    cellWidth = w;
    scrollable.setUnitInc(1, (int)(cellWidth + cellMargin) / 2);
}

/**
 * returns the default cell margin of the ArrayPanel.
 */
public float getCellMargin()
{
    return cellMargin;
}

/**
 * sets the default cell margin of the ArrayPanel.
 * this is NOT the actual cell margin showed on the panel.
 */
public void setCellMargin(float m)
{
    cellMargin = m;
    scrollable.setUnitInc(0, (int)(cellHeight + cellMargin) / 2);
    scrollable.setUnitInc(1, (int)(cellWidth + cellMargin) / 2);
}

/**
 * {@inheritDoc}
 */
public boolean needsRepaint(Component[] buf, int[] bc)
{
    // mousepos is stored through mat when the mouse moves and mapped back through invmat here. The
    // hovered index is therefore recomputed on every repaint check, following scrolling even while
    // the mouse is still.
    if (mousein) {
        Vector2D pos = invmat.transform(v2_1.set(mousepos));
        changeMouseInIndex(locationToIndex(pos.x, pos.y));
    }
    return super.needsRepaint(buf, bc);
}

/**
 * check if this component is updated or positioned.
 *
 * @return true means needing repaint all visible components.
 */
private boolean isUpdated()
{
    // A position change, as when scrolling, also counts as an update because the visible index
    // range shifts.
    if (updated || p.x != prevPosX || p.y != prevPosY) return true;
    return false;
}

/**
 * initialize the flag to return from isUpdated().
 */
private void resetUpdated()
{
    updated = false;
    prevPosX = p.x;
    prevPosY = p.y;
}

/**
 * rectangular area to record inside area of the parent's area to draw this component.
 * @see #paint(KWTGraphics)
 */
private final Rect2D vrect = new Rect2D();

/**
 * range of this list is shown.
 * @see #paint(KWTGraphics)
 */
private final int[] drawRange = new int[] {-1, -1};

/**
 * {@inheritDoc}
 */
public void paint(KWTGraphics g)
{
    Component parent = getParent();
    if (parent == null) {
        //no parent: draw placeholder rectangles as a preview.
        g.setStroke(strokeForPreview, null);
        for (int i = 0; i < rectForPreview.length; i++) {
            rectForPreview[i].draw(g);
        }
        return;
    }
    if (isUpdated()) {
        resetUpdated();
        //calculate a rect the parent's inner area.
        vrect.x = (p.x < 0) ? -p.x : 0;
        vrect.y = (p.y < 0) ? -p.y : 0;
        vrect.w = Math.min(parent.bnd.w, this.bnd.w);
        vrect.h = Math.min(parent.bnd.h, this.bnd.h);
        //get indices that should be displayed.
        this.getIndicesToDraw(vrect, drawRange);
    }
    // drawRange is cached between paints and recomputed only after an update or move.
    if (drawRange[0] >= 0) {
        //list the items that will be displayed.
        for (int i = drawRange[0]; i <= drawRange[1] && i < getComponentCount(); i++) {
            Component c = componentAt(i);
            if (c != null && c.isVisible()) c.paintComponent(g);
        }
    }

    int curr = currentindex;
    int mIndex = mouseinIndex;

    if (selectStroke != null && selectStroke.hasStroke() &&
        curr >= drawRange[0] && curr <= drawRange[1]) {
        //paint the selected item's cell.
        Rect2D rect = getItemRect(curr);
        if (rect != null) {
            g.setStroke(selectStroke.i, selectStroke.o);
            g.drawRect(rect.x, rect.y, rect.w, rect.h, 0);
        }
    }
    // The enter stroke is skipped for the selected cell so it does not overdraw the select stroke.
    if (enterStroke != null && enterStroke.hasStroke() &&
        mIndex >= drawRange[0] && mIndex <= drawRange[1] && mIndex != curr) {
        Rect2D rect = getItemRect(mIndex);
        if (rect != null) {
            g.setStroke(enterStroke.i, enterStroke.o);
            g.drawRect(rect.x, rect.y, rect.w, rect.h, 0);
        }
    }
}

protected boolean processMouseEvent(MouseEvent e)
{
    if (selectable) {
        Component c;
        switch (e.getID()) {
        // Event IDs and key codes use the java.awt numbering: 500 clicked, 501 pressed, 502
        // released, 503 moved, 506 entered, 507 exited.
        case 500: // clicked
            // A double click acts on the current selection, which the first press already set.
            if (e.getClickCount() == 2) {
                c = getComponentAt(currentindex);
                postActionEvent(getActionCommand(), e.getModifiers(), c);
                if (c instanceof ListItemComponent) {
                    ((ListItemComponent)c).pickedup();
                }
            }
            e.consume();
            break;
        case 501: // pressed
            // A press outside any enabled cell gives -1, which select() ignores, so the selection
            // is kept.
            int i = locationToIndex(e.getX(), e.getY());
            select(i, true);
            requestFocus();
            e.consume();
            break;
        case 502: // released
            e.consume();
            break;
        case 503: // moved
            mat.transform(mousepos.set(e.getX(), e.getY()));
            e.consume();
            break;
        case 506: // cursor entered
            // Entering and exiting are guarded by PAINT_LOCK because needsRepaint() reads mousein
            // and changes the hovered index during painting.
            synchronized (KWTManager.PAINT_LOCK) {
                mousein = true;
            }
            mat.transform(mousepos.set(e.getX(), e.getY()));
            break;
        case 507: // cursor exited
            synchronized (KWTManager.PAINT_LOCK) {
                changeMouseInIndex(-1);
                mousein = false;
            }
            break;
        }
    }
    return super.processMouseEvent(e);
}

protected boolean processKeyEvent(KeyEvent e) {
    // Dispatches key presses.
    switch (e.getID()) {
    case 401:
        if (_keyPressed(e)) {
            e.consume();
        }
        break;
    }
    return super.processKeyEvent(e);
}

/*
 * handle event in a default behavior.
 */
boolean _keyPressed(KeyEvent e)
{
    Component c;
    switch (e.getKeyCode()) {
    case 10: // enter
        c = getComponentAt(currentindex);
        postActionEvent(getActionCommand(), e.getModifiers(), c);
        if (c instanceof ListItemComponent) {
            ((ListItemComponent)c).pickedup();
        }
        break;
    // With DOWNWARD, left and right move by one and up and down move by a row of "column" items;
    // RIGHTWARD swaps the two. Targets out of range are ignored by select(), so nothing happens at
    // the ends.
    case 37: // left
        select(extendDirection == 0 ? currentindex - 1 : currentindex - column, true);
        break;
    case 39: // right
        select(extendDirection == 0 ? currentindex + 1 : currentindex + column, true);
        break;
    case 38: // up
        select(extendDirection == 0 ? currentindex - column : currentindex - 1, true);
        break;
    case 40: // down
        select(extendDirection == 0 ? currentindex + column : currentindex + 1, true);
        break;
    default:
        return false;
    }
    return true;
}

/** Post an ItemEvent to the event queue. */
protected void postItemEvent(int statechange)
{
    ItemEvent e = new ItemEvent(this, 12580, getSelectedItem(), statechange);
    KWTManager.getEventQueue().postEvent(e);
}

/**
 * {@inheritDoc}
 */
public int getScrollBlockInc(Scrollbar bar, int dir) {
    return scrollable.getScrollBlockInc(bar, dir);
}

/**
 * {@inheritDoc}
 */
public int getScrollTrack(Scrollbar bar, int pos) {
    return scrollable.getScrollTrack(bar, pos);
}

/**
 * {@inheritDoc}
 */
public int getScrollUnitInc(Scrollbar bar, int dir) {
    return scrollable.getScrollUnitInc(bar, dir);
}

/**
 * {@inheritDoc}
 */
public void setScrollUnitInc(int ord, int unitinc) {
    scrollable.setUnitInc(ord, unitinc);
}


/**
 * {@inheritDoc}
 */
public int getDefaultScrollUnitInc(int ord) {
    // Same half-pitch as the cell setters, so the defaults match what they set.
    if (ord == 0) return (int)((cellHeight + cellMargin) / 2.0f);
    return (int)((cellWidth + cellMargin) / 2.0f);
}

/** This class is wrapper that includes its selected state flag. */
protected static class ListItem
{
    boolean selected;
    Object value;

    ListItem(Object o, boolean selected)
    {
        value = o;
        this.selected = selected;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public Object getValue()
    {
        return value;
    }
}

/** keep combinations of an item and making its item component. */
class ItemClassTable {

    /**
     * Maps each template's static isAcceptableObject(Object) method to the ContainerData that
     * rebuilds it. The key is the Method, so templates of the same class share one entry and the
     * last one registered wins.
     */
    final Class[] margs = new Class[] {Object.class};
    final Object[] args = new Object[1];
    HashMap methodMap = new HashMap();

    Method method = null;
    ContainerData cdata = null;

    int size() {
        return methodMap.size();
    }

    void keepContainerData(Component c) {
        ContainerData cdata = new ContainerData();
        ContainerData.Entry e;
        Component.CreatorInfo info = c.creator;
        // A creator record not marked 1 is rebuilt from its symbol. Other containers store their
        // full extracted data, and anything else stores its class name.
        if (info != null && info.madeFrom != 1) {
            e = cdata.add(info.madeFrom, info.symbol);
        } else if (c instanceof Container) {
            e = cdata.add(((Container)c).extractContainerData());
        } else {
            e = cdata.add(2, c.getClass().getName());
        }
        e.staticparams.clear();
        UpdatableUtil.getStaticParams(c, e.staticparams);
        Container.Entry entry = c.getEntry();
        if (entry != null) e.motion = entry.motion;
        if (c instanceof Container && ((Container)c).getFormScript() != null) {
            e.url = ((Container)c).getFormScript();
        }
        try {
            // A template class without a public isAcceptableObject(Object) throws here; the
            // exception is printed and the class is not registered.
            Method m = c.getClass().getMethod("isAcceptableObject", margs);
            methodMap.put(m, cdata);
            // Remembers the last template registered; with a single entry it is used for every
            // item without asking isAcceptableObject.
            this.method = m;
            this.cdata = cdata;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    MakingComponentInfo makeItemComponent(Object item) {
        // With no templates, each item gets an empty Container and no motion.
        if (methodMap.size() == 0) {
            return new MakingComponentInfo(new Container(), null);
        }
        ContainerData cd = null;
        if (methodMap.size() != 1) {
            Iterator iter = methodMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Method method = (Method)entry.getKey();
                try {
                    args[0] = item;
                    // The method is invoked with a null receiver, so it must be static. HashMap
                    // iteration order is unspecified, so when several templates accept an item,
                    // which one is used is not fixed.
                    Boolean result = (Boolean)method.invoke(null, args);
                    if (result.booleanValue()) {
                        cd = (ContainerData)entry.getValue();
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            cd = this.cdata;
        }
        // Returns null when no template accepts the item; acceptDrop() relies on this to refuse
        // drops.
        if (cd == null) return null;
        Component c = (Component)cd.entries[0].createObject(library);
        if (RaldelinUtil.isNotEmpty(cd.entries[0].url)) ((Container)c).setFormScript(cd.entries[0].url);
        c.updateFrame();
        return new MakingComponentInfo(c, cd.entries[0].motion);
    }
}

/** used as return object of the method ItemClassTable.makeItemComponent(Object) */
static class MakingComponentInfo {

    Component c;
    Motion m;

    public MakingComponentInfo(Component c, Motion m) {
        this.c = c;
        this.m = m;
    }

}


/*-----DnD support-----*/

/** flag to represent whether to enable drop action. */
private boolean dropEnabled = false;
/** internal instance to serve as a drag source. */
private ListItemDragSource lids;

/**
 * enables drop action in this panel.
 * having called this method, this panel sets itself to its DropTarget.
 */
public void enableDrop()
{
    dropEnabled = true;
    setDropTarget(this);
}

/**
 * {@inheritDoc}
 */
public boolean acceptDrop(DropTargetEvent e)
{
    if (!dropEnabled) return false;
    Object data = e.getData();
    if (data == null) return false;
    // A dragged component is unwrapped to its document data. Values already present are refused,
    // and otherwise the drop is accepted only if some template can build a component for the data.
    // That component is built only for the test and then discarded.
    if (data instanceof Component) {
        data = ((Component)data).getDocumentData();
    }
    if (getItemIndex(data) >= 0) {
        //already contains an equal value object.
        return false;
    }
    MakingComponentInfo info = itemClassTable.makeItemComponent(data);
    if (info != null) return true;
    return false;
}

/**
 * {@inheritDoc}
 */
public KWTCursor getCursor()
{
    return curs;
}

/**
 * process the specified DropTargetEvent dispatched on the component.
 *
 * @param e event to be processed.
 */
protected boolean processDropTargetEvent(DropTargetEvent e)
{
    if (dropEnabled) {
        switch (e.getID()) {
        // 3003 is the drop event. The item is added and laid out under PAINT_LOCK, and the new
        // last item is selected.
        case 3003: // drop
            Object dropping = e.getData();
            if (dropping != null) {
                synchronized (KWTManager.PAINT_LOCK) {
                    if (dropping instanceof Component) {
                        addItem(((Component)dropping).getDocumentData());
                    } else {
                        addItem(dropping);
                    }
                    revalidate();
                    setSelectedIndex(getItemSize() - 1);
                }
            }
            break;
        }
    }
    return super.processDropTargetEvent(e);
}

/** flag to represent whether to enable drag action. */
private boolean dragEnabled = false;

/**
 * returns {@link ListItemDragSource} this panel has.
 */
public ListItemDragSource getListItemDragSource()
{
    // Created on first use, so every call returns the same drag source.
    if (lids == null) lids = new ListItemDragSource();
    return lids;
}

/**
 * enables the drag action on this panel.
 */
public void enableDrag()
{
    setDragSource(getListItemDragSource());
}

/**
 * {@inheritDoc}
 */
public void setDragSource(DragSource s)
{
    dragEnabled = true;
    super.setDragSource(s);
}

/**
 * internal instance to serve as a DragSource.
 * item component of each item is used as the data of drag source
 * and as a draggable image.
 */
public class ListItemDragSource implements DragSource, DragSourceDrawable {

    int dragindex;
    Object dragsourcedata;
    Component dragImage;

    public boolean acceptDrag(DragSourceEvent e)
    {
        // Disabled or empty cells give -1, and such a drag is refused. A ListItemComponent must
        // also report itself draggable.
        dragindex = ArrayPanel.this.locationToIndex(e.getX(), e.getY());
        if (dragindex >= 0) {
            dragsourcedata = ArrayPanel.this.getItemAt(dragindex);
            if (dragsourcedata == null) {
                dragImage = null;
                return false;
            } else {
                dragImage = ArrayPanel.this.componentAt(dragindex);
                if (dragImage instanceof ListItemComponent) {
                    if (((ListItemComponent)dragImage).isDraggable()) return true;
                } else {
                    return true;
                }
            }
        }
        dragsourcedata = null;
        dragImage = null;
        return false;
    }

    public DragSourceDrawable getDragSourceDrawable()
    {
        if (dragImage instanceof ListItemComponent) {
            DragSourceDrawable d = ((ListItemComponent)dragImage).getDragSourceDrawable();
            if (d != null) return d;
        }
        return this;
    }

    public Object getDragSourceData()
    {
        // The item component is handed over rather than its value; a receiving ArrayPanel unwraps
        // it to its document data.
        return dragImage;
    }

    public Rect2D getDragSourceBounds(float x, float y, Rect2D r)
    {
        // Offsets the bounds by the grab point's position within its grid cell: with a 40-wide
        // cell, margin 0 and x = 95, the left edge is at -15.
        return r.set(
            -(x % (ArrayPanel.this.cellWidth + ArrayPanel.this.cellMargin)),
            -(y % (ArrayPanel.this.cellHeight + ArrayPanel.this.cellMargin)),
            ArrayPanel.this.cellWidth,
            ArrayPanel.this.cellHeight);
    }

    public void paintDragSource(KWTGraphics g)
    {
        if (dragImage != null) dragImage.paint(g);
    }
}


}
