/*
 * Shows a grid of a user's items as icons, h columns by v rows, with each cell held by an inner
 * Icon that keeps the item, its texture, background colour, count and state. setCapacity rebuilds
 * the Icon array and setItems fills it, adding rows when more items arrive; paint then places each
 * Icon at border plus its column and row times the icon size. Mouse events move the shared
 * selected and mouseovered indices, post action and item events, and can open confirmation popups
 * that lead to activateBoost, which writes timed boost flags and sends a use command. The board is
 * drag source and drop target for itself, and when swapable a drop calls swapPlacement and
 * updateSwap reloads the list for the panel given by setSource.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.ui.PlayerEquipPanel;
import ga2.client.ui.PlayerItemPanel;
import ga2.data.AmpedItem;
import ga2.data.EventItem;
import ga2.data.QuestData;
import ga2.data.UserItems;
import ga2.data.UserTalkFlags;
import ga2.setting.GameSetting;

import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Stroke;
import raldelin.kwt.dnd.DragSource;
import raldelin.kwt.dnd.DragSourceDrawable;
import raldelin.kwt.dnd.DragSourceEvent;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;

public class ItemIconBoard extends Container implements DragSource,
		DropTarget {
	/**
	 * Background modes read by Icon.paint: NORMAL draws an outer frame plus an inner tinted plate,
	 * SMALL draws two frames, NONE draws no background.
	 */
	public static final int ICONBACK_NORMAL = 0;
	public static final int ICONBACK_SMALL = 1;
	public static final int ICONBACK_NONE = 2;

	public static final int PARAM_ICONNUM = 301;
	public static final int PARAM_ICONSIZE = 302;

	/**
	 * The labels COL/ROW and W/H match the order getParam returns and setParam reads, index 0 then
	 * index 1.
	 */
	protected static ParamDesc numdesc = new ParamDesc("ICON NUM", PARAM_ICONNUM, 22, true, true, new Object[]{new String[] {"COL", "ROW"}, new int[] {1, 50, 1, 50}});
	protected static ParamDesc sizedesc = new ParamDesc("ICON SIZE", PARAM_ICONSIZE, 22, true, true, new Object[]{new String[] {"W", "H"}, new int[] {1, 200, 1, 200}});

	/**
	 * h is the column count and v the row count; icon index k sits at column k%h and row k/h in
	 * every layout and hit-test.
	 */
	int h = 1;
	int v = 1;
	boolean shownum = true;
	public float iconw = 40;
	public float iconh = 40;
	private int iconback = ICONBACK_NORMAL;
	boolean draggable;
	boolean droppable;
	boolean swapable;
	/**
	 * Set true by updateSwap after a successful swap and never cleared in this class.
	 */
	boolean swaped;
	boolean dnddrawicon = true;
	/**
	 * When set, paintDragSource draws the selected icon at specialx/specialy instead of following
	 * the pointer.
	 */
	boolean specialdraw = false;
	float specialx;
	float specialy;
	/**
	 * First offset latched by getDragSourceBounds; 0,0 means not latched yet, and initDragValues
	 * resets it.
	 */
	float drawx;
	float drawy;
	float border = 3f;
	
	/**
	 * dropping is the cell under a hovering drag (-1 for none) and is outlined by paint; dropped
	 * is the cell of the last drop, and event 500 sets it to -2 while it handles a boost ticket,
	 * so the checks for dropped == -1 fail meanwhile.
	 */
	public int dropping = -1;
	int dropped = -1;
	
	UserItems items;
	Icon[] icons;
	/**
	 * Indices into icons, -1 for none.
	 */
	int selected = -1;
	int mouseovered = -1;

	Texture iconout;
	Texture iconin;
	Texture iconnon;
	
	Stroke dropstroke;
	Stroke swapstroke;
	Stroke swapstroke2;
	
	protected int selectsnd = -1;

	GLFont numfont;
	GLFontLayout numlayout;

	/**
	 * Last item passed to equip; updateSwap reapplies it because setItems resets every Icon to
	 * enabled.
	 */
	UserItems.Item equiped;
	
	public boolean allowBoostUse = false;
	boolean selectable = true;
	Object source;
	boolean balloonhelp;
	/**
	 * Swap-drag state: dragx/dragy hold the last, possibly clamped, pointer position, xoff/yoff
	 * the offset from the press point to the grabbed cell's centre, and isout marks that the
	 * pointer passed the visible edge.
	 */
	int movey;
	int dragx;
	int dragy;
	int xoff;
	int yoff;
	boolean isout;
	public ItemIconBoard() {
		// Creates one Icon at once so icons is never null when setItems or itemIndexOf runs.
		setCapacity(1, 1);
		setCursor(KWTManager.getLibrary().getCursor("finger"));
		dropstroke = new Stroke(new KWTColor(0xffcc00ff), 2);
		swapstroke = new Stroke(new KWTColor(0xff0000ff), 1);
		swapstroke2 = new Stroke(new KWTColor(0xffcc00ff), 1);
		Hashtable methods = new Hashtable();
		// Registered under the name that performMethod("blink") starts on each selection.
		methods.put("blink", new KWTMethod().play(10, 20, 50, 1, true).skipTo(0));
		iconout = KWTManager.getLibrary().getImage("r02");
		iconin = KWTManager.getLibrary().getImage("iconin");
		iconnon = KWTManager.getLibrary().getImage("s02");
		numfont = KWTManager.getLibrary().getFont("GA2small");
		numlayout = new GLFontLayout(1, 1, 0, -2 ,0);
		setMethods(methods);
	}
	public void setBalloonHelp(boolean b)
	{
		balloonhelp = b;
	}
	public void setSource(Object s)
	{
		source = s;
	}
	public void setSelectable(boolean b)
	{
		selectable = b;
	}
	public void setIconSize(float w, float h)
	{
		iconw = w;
		iconh = h;
		// A height under 32 picks the small background, e.g. 30 gives SMALL and 40 gives NORMAL;
		// this also overrides any earlier NONE.
		iconback = iconh < 32 ? ICONBACK_SMALL : ICONBACK_NORMAL;
	}
	public void setDnD(boolean drag, boolean drop)
	{
		draggable = drag;
		droppable = drop;
		if(draggable)setDragSource(this);
		if(droppable)setDropTarget(this);
		
	}
	public void setSwapable(boolean b)
	{
		
		// Swapping needs both drag and drop, so enabling it turns on whichever is missing;
		// disabling it leaves draggable and droppable as they were.
		if(b && (!draggable || !droppable))
		{
			draggable = b;
			setDragSource(this);
			droppable = b;
			setDropTarget(this);
		}
		swapable = b;
	}
	public void setDnDDrawIcon(boolean b )
	{
		dnddrawicon = b;
	}
	public void showNumber(boolean b)
	{
		shownum = b;
	}
	public void setItems(UserItems.Item[] i)
	{
		// Only rows are added: with h=5, 10 icons and 12 items, (12+4)/5 = 3 rows give 15 cells;
		// setCapacity replaces every Icon, so earlier states are lost, and the grid never shrinks
		// here.
		if(i.length > icons.length)
		{
			setCapacity(h, (i.length+h-1)/h);
		}
		for(int k = 0; k < i.length; k++)
		{
			icons[k].setItem(i[k]);
		}
		// Clears the cells past the new list so old items don't stay on screen.
		for(int k = i.length; k < icons.length; k++)
		{
			icons[k].setItem(null);
		}
	}
	/**
	 * Matches by kind and id, not by reference, so another Item instance of the same item still
	 * finds its cell; the first match wins.
	 */
	public int itemIndexOf(UserItems.Item i)
	{
		if(i == null)return -1;
		for(int k = 0; k < icons.length; k++)
		{
			if(icons[k] == null)continue;
			if(icons[k].item == null)continue;
			if(icons[k].item.kind == i.kind && icons[k].item.id == i.id)
			{
				return k;
			}
		}
		return -1;
	}
	public void reduce(UserItems.Item i)
	{
		int index = itemIndexOf(i);
		if(index >= 0)
		{
			// Only the shown count changes, not item.num, so Icon.paint draws the lower count in
			// the highlight colour; at zero or below the cell is disabled.
			icons[index].setNum(icons[index].num - 1);
			if(icons[index].num <= 0)icons[index].state = Icon.STATE_DISABLED; 
			repaint();
		}
	}
	public void increase(UserItems.Item i)
	{
		int index = itemIndexOf(i);
		if(index >= 0)
		{
			icons[index].setNum(icons[index].num + 1);
			repaint();
		}
	}
	public void equip(UserItems.Item i)
	{
		// Clears every equipped mark first; equiped is remembered even when the item has no cell.
		for(int k = 0; k < icons.length; k++)
		{
			if(icons[k] == null)continue;
			if(icons[k].state == Icon.STATE_EQUIPED)
			{
				icons[k].state = Icon.STATE_ENABLED;
			}
		}
		equiped = i;
		int index = itemIndexOf(i);
		if(index >= 0)
		{
			icons[index].state = Icon.STATE_EQUIPED; 
			repaint();
		}
	}
	public void scrollItemToVisible(UserItems.Item i)
	{
		int index = itemIndexOf(i);
		if(index >= 0)
		{
			Rect2D visible = getVisibleRect();
			// Trims the visible height to whole rows and then to the space left below the item's
			// row, e.g. 130 with iconh 40 becomes 120, before scrolling the item's row into view.
			visible.h = (int)(visible.h / iconh) * iconh;
			visible.h = Math.min(visible.h, bnd.h - (border + (int)(index/h)*iconh));
			scrollRectToVisible(border + index%h * iconw, border + (int)(index/h)*iconh, iconw, visible.h);
		}
	}
	/**
	 * accepts null to clear
	 * @param it
	 * @return index of selected, -1 for none
	 */
	public int setSelected(UserItems.Item it)
	{
		if(it == null)
		{
			selected = -1;
			return -1;
		}
		// When no cell matches, the previous selection is kept even though -1 is returned; no
		// repaint or event follows.
		for(int i = 0; i < icons.length; i++)
		{
			if(icons[i].item != null && icons[i].item.id == it.id && icons[i].item.kind == it.kind)
			{
				selected = i;
				return i;
			}
		}
		return -1;
	}
	
	public int getItemSize()
	{
		return icons.length;
	}
	public UserItems.Item itemAt(int i)
	{
		return icons[i].item;
	}
	public Icon iconAt(int i)
	{
		return icons[i];
	}
	protected Icon createIcon()
	{
		return new Icon();
	}
	/**
	 * Discards all Icon contents, so callers refill with setItems; revalidate is needed because
	 * the preferred height depends on v.
	 */
	public void setCapacity(int newH, int newV)
	{
		h = newH;
		v = newV;
		icons = new Icon[h*v];
		for(int k = 0; k < icons.length; k++)icons[k] = createIcon();
		revalidate();
		repaint();
	}

	/**
	 * Frame colours indexed by Icon state; Icon.paint pulses between ibc and ibc2, and only the
	 * equipped entry differs, so only equipped cells visibly pulse.
	 */
	static int[] ibc = new int[] {0xffffffff, 0xffffffff, 0x66ccffff, 0x999999ff};
	static int[] ibc2 = new int[] {0xffffffff, 0xffffffff, 0xffcc00ff, 0x999999ff};
	public void paint(KWTGraphics g)
	{
		// 3042 = GL_BLEND
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		for(int k = 0; k < icons.length; k++)
		{
			// E.g. border 3, iconw and iconh 40, h 5 and k 7 give column 2, row 1, so x = 83 and y
			// = 43.
			icons[k].paint(k, border+(k%h)*iconw, border+(k/h)*iconh, icons[k].state, g);
		}
		if(dropping >= 0)
		{
			g.setStroke(dropstroke, null);
			g.drawRect(border+(dropping%h)*iconw, border+(dropping/h)*iconh, iconw, iconh, 0);
			// A 2-pixel bar on the left edge of the target when the dragged cell comes after it,
			// on the right edge when before it, and none when selected equals dropping.
			if(swapable)
			{
				g.setStroke(swapstroke, swapstroke2);
				if(selected > dropping)
					g.drawRect(border+(dropping%h)*iconw -1, border+(dropping/h)*iconh, 2, iconh, 0);
				else if(selected < dropping)
					g.drawRect(border+(dropping%h)*iconw + iconw -1, border+(dropping/h)*iconh, 2, iconh, 0);
			}
		}
		g.kglSetEnable(3042, false);
		// Children paint after the icons so they appear on top.
		super.paint(g);
	}
	public Vector2D getPreferredSize(Vector2D buf)
	{
		Component parent = getParent();
		// Width follows the parent so the grid fills it; height is v rows plus a border on each
		// side, e.g. v=3, iconh 40 gives 126.
		float w = parent != null ? parent.bnd.w : bnd.w;
		synchronized(this)
		{
			return buf.set(w, v * iconh + border * 2);
		}
	}
	public Object getParam(int id)
	{
		switch(id)
		{
			case PARAM_ICONNUM: return new int[] {h, v};
			case PARAM_ICONSIZE: return new int[] {(int)iconw, (int)iconh};
		}
		return super.getParam(id);
	}
	public void setParam(int id, Object o)
	{
		// A null value is ignored for every id, including ids handled by the superclass.
		if(o != null)
		{
			switch(id)
			{
				case PARAM_ICONNUM:
				{
					int[] i = (int[])o;
					setCapacity(i[0], i[1]);
					break;
				}
				case PARAM_ICONSIZE:
				{
					int[] i = (int[])o;
					setIconSize(i[0], i[1]);
					break;
				}
				default:super.setParam(id, o);
			}
		}
	}
	public int getParamDescList(ParamDesc[] buf)
	{
		int c = super.getParamDescList(buf);
		// Appended after the superclass entries, so buf needs room for two more.
		buf[c++] = sizedesc;
		buf[c++] = numdesc;
		return c;
	}
	public UserItems.Item getSelectedItem()
	{
		return selected < 0 ? null : icons[selected].item;
	}
	public UserItems.Item getMouseOveredItem() 
	{
		return mouseovered < 0 ? null : icons[mouseovered].item;
	}
	public int getDroppedIndex()
	{
		return dropped;
	}
	public int getSelectedIndex()
	{
		return selected;
	}
	/**
	 * Removes the border, rejects points outside the h by v grid, then indexes; e.g. (90,50) with
	 * border 3, size 40 and h 5 gives column 2, row 1, index 7.
	 */
	public int getSelectedIndex(float x, float y)
	{
		x -= border;
		y -= border;
		if(x < 0 ||y < 0 || x >= iconw*h || y >= iconh*v )return -1;
		int i = (int)(x/iconw)+(int)(y/iconh)*h;
		return i < icons.length ? i : -1;
	}
	protected boolean processMouseEvent(MouseEvent e)
	{
		switch(e.getID())
		{
			case 500:
			{
				// On swapable boards event 500 with modifiers 128 is ignored, as in the press,
				// release and acceptDrag handlers.
				if(e.getModifiers() == 128 && swapable)break;
				postActionEvent("showmouse", 0);
				if(!draggable)break;
				int sel = getSelectedIndex(e.getX(), e.getY());
				// Empty, equipped and disabled cells count as no selection.
				if(sel >=0 && !icons[sel].isEnabled())sel = -1; 
				{
					
					selected = sel;
					if(sel >= 0)
					{
						UserItems.Item select = getSelectedItem();
						// A boost ticket opens a popup instead of posting an action: an info popup
						// when maxBoost reports the limit, another when an event-item ticket lacks
						// an item drop quest, otherwise activateBoost only after the confirm
						// returns "yes".
						if(allowBoostUse && dropped == -1 && select != null && select.isBoostTicket())
						{
							dropped	= -2;
							playSound(selectsnd);
							performMethod("blink");
							if(ItemIconBoard2.maxBoost(select))
							{
								AmpedPopupWindow.smallInfoPopup("$menu.boost.item.max", this, 1);
							}
							else if(select.isEventItemBoostTicket() && !QuestData.hasItemDropQuest(GetAmped2.getAmped2().getUserData().quest))
							{
								AmpedPopupWindow.smallInfoPopup("$menu.boost.eventquest", this, 1);
							}
							else if("yes".equals(AmpedPopupWindow.smallConfiemPopup("$menu.boost.item.usecheck", this, 2)))
							{
								activateBoost(select);
							}								
							dropped = -1;
							break;
						}
						postActionEvent(e.getModifiers());
					}
				}
				
				break;
				
			}
			case 501:
			{
				if(e.getModifiers() == 128 && swapable)break;
				// The press records where a swap drag starts: e.g. border 3, iconw 40, column 0
				// and x=10 give xoff = 3+40-20-10 = 13; empty cells and cell 0 holding kind 1
				// can't be picked up.
				if(swapable)
				{
					int sel = getSelectedIndex(e.getX(), e.getY());
					int row = sel / h;
					int col = sel % h;
					xoff = (int)(border + (col+1) * iconw - iconw/2 - e.getX());
					yoff = (int)(border + (row+1) * iconh - iconh/2 - e.getY());
					dragx = e.getX();
					dragy = e.getY();
					if(sel >= 0 &&(icons[sel].item == null || (sel == 0 && icons[sel].item.kind == 1)))sel = -1;
					selected = sel;
				}
				
				break;
			}
			case 502:
			{
				// With modifiers 128 on a swapable board the release only clears the selection,
				// and only when over a cell.
				if(e.getModifiers() == 128 && swapable)
				{
					int sel = getSelectedIndex(e.getX(), e.getY());
					if(sel != -1)
						selected = -1;
					break;
				}
				// Every other release first resets the drag offsets and shows the pointer, even on
				// boards that are not selectable.
				initDragValues();
				if(!selectable)break;
				
				int sel = getSelectedIndex(e.getX(), e.getY());
				if(sel >=0 && !icons[sel].isEnabled())sel = -1; 
				selected = sel;
				
				UserItems.Item select = getSelectedItem();
				
				if(allowBoostUse && dropped == -1 && select != null && select.isBoostTicket())
				{
					playSound(selectsnd);
					performMethod("blink");
					if(ItemIconBoard2.maxBoost(select))
					{
						AmpedPopupWindow.smallInfoPopup("$menu.boost.item.max", this, 1);
					}
					else if(select.isEventItemBoostTicket() && !QuestData.hasItemDropQuest(GetAmped2.getAmped2().getUserData().quest))
					{
						AmpedPopupWindow.smallInfoPopup("$menu.boost.eventquest", this, 1);
					}
					else if(select.isDropItemBoostTicket())
					{
						int oldBonus = GetAmped2.getAmped2().getUserData().getItemBonus();
						int newBonus = RaldelinUtil.argi(((EventItem)select.getAmpedItem()).arg, 1);
						// With no active bonus or the same value, a plain confirm is shown; a
						// higher ticket asks with both values; a lower one only shows an info
						// popup and is not used.
						if(oldBonus == 0 || oldBonus == newBonus)
						{
							if("yes".equals(AmpedPopupWindow.smallConfiemPopup("$menu.boost.item.usecheck", this, 2)))
							{
								activateBoost(select);
							}
						}
						else if(oldBonus < newBonus)
						{
							String s = GameSetting.getSetting().getLocalText("$menu.boost.dropusecheck.up", newBonus, oldBonus);
							if("yes".equals(AmpedPopupWindow.confiemPopup(s, getKWTManager())))
							{
								activateBoost(select);
							}
						}
						else
						{
							String s = GameSetting.getSetting().getLocalText("$menu.boost.dropusecheck.down", oldBonus, newBonus);
							AmpedPopupWindow.smallInfoPopup(s, this, 1);
						}
						
					}
					else
					{
						if("yes".equals(AmpedPopupWindow.smallConfiemPopup("$menu.boost.item.usecheck", this, 2)))
						{
							activateBoost(select);
						}
					}
					
				}
				else if(sel >= 0 && dropped == -1)
				{
					// Skipped while dropped still holds a drop index, so the release ending a drop
					// does not also select; dropped returns to -1 afterwards either way.
					postActionEvent("select",e.getModifiers());
					playSound(selectsnd);
					cancelMethod();
					performMethod("blink");
				}
				dropped = -1;
				repaint();
			
				break;
			}
			case 507:
			case 503:
			case 506:
				// Swapable boards ignore events 507 and 506 here; on other boards 507 clears the
				// hover, and on swapable boards a point outside the grid keeps the current
				// selection.
				if(swapable && (e.getID() == 507 || e.getID() == 506))break;
				int sel = -1;
				if(!swapable)
				{
					sel = (e.getID() == 507 ? -1 : getSelectedIndex(e.getX(), e.getY()));
				}
				else
				{
					sel = getSelectedIndex(e.getX(), e.getY());		
					if(sel == -1)sel = selected;
				}
				// Boards that are not selectable only update balloon help and never change
				// selection.
				if(!selectable)
				{
					if(balloonhelp)
					{
						setHelpValue(sel >= 0 ? icons[sel].item : null);
						setHelpOffset(border + (sel%h) * iconw + iconw /2 , border + (sel/h) * iconh +iconh);
					}
					break;
				}
				// Acts only when the hovered cell changes, so sound and events fire once per cell;
				// the selection follows the hover on these boards.
				if (sel != mouseovered)
				{
					mouseovered = sel;
					if(sel >=0 )
					{
						// Empty cells, and disabled ones unless balloonhelp or swapable is set,
						// give no selection, but mouseovered keeps the raw cell and its icon is
						// still posted.
						if((!balloonhelp&&!icons[sel].isEnabled() && !swapable) || icons[sel].item == null)sel = -1;
						else if(swapable && sel == 0 && icons[sel].item.kind == 1)sel = -1;
					}
					else sel = -1; 
					selected = sel;
					if(sel >= 0)
					{
						playSound(1003);
						postItemEvent(icons[sel], 1);
						if(balloonhelp)
						{
							setHelpValue(icons[sel].item);
							setHelpOffset(border + (sel%h) * iconw + iconw /2 , border + (sel/h) * iconh +iconh);
						}
					}
					else if(mouseovered >= 0)
					{	
						postItemEvent(icons[mouseovered], 1 );
						setHelpValue(null);
					}
					else
					{
						postItemEvent(null, 2);
						setHelpValue(null);
					}
					repaint();
				}
				break;
			case 504:
				// On non-draggable visible boards event 504 selects the enabled cell under the
				// pointer and posts, plays and blinks only when it changes.
				if(!draggable && isVisible())
				{
					sel = getSelectedIndex(e.getX(), e.getY());
					if(sel >=0 && !icons[sel].isEnabled())sel = -1; 
					if (sel != selected)
					{
						selected = sel;
						if(sel >= 0)
						{
							postActionEvent(e.getModifiers());
							playSound(selectsnd);
							cancelMethod();
							performMethod("blink");
						}
						repaint();
					}
				}
		}
		return super.processMouseEvent(e);
	}
	public void initDragValues()
	{
		postActionEvent("showmouse", 0);
		drawx = 0;
		drawy = 0;
		movey = 0;
	}
	/**
	 * Each ticket id updates a pair of talk flags, an end time and a value, then sends
	 * write_mydata and use_item and lowers the shown count; an exception is printed and the count
	 * stays.
	 */
	public void activateBoost(UserItems.Item boostItem)
	{
		GetAmped2 amped = GetAmped2.getAmped2();
		UserTalkFlags flags = amped.getUserData().talkflags;
		if(flags != null && amped != null)
		{
			long curTarget = 0;
			switch(boostItem.id)
			{
				case 29:
				{
					// Ids 29, 30 and 31 extend their end time through getTargetTime(long), two
					// units with a twelve-unit cap, and store the ticket's first arg.
					curTarget = flags.getValue(13);
					flags.setValue(13, getTargetTime(curTarget));	
					EventItem ei = (EventItem)boostItem.getAmpedItem();
					flags.setValue(14, RaldelinUtil.argi(ei.arg, 0));
				}
				break;
				case 30:
				{
					curTarget = flags.getValue(15);
					flags.setValue(15, getTargetTime(curTarget));	
					EventItem ei = (EventItem)boostItem.getAmpedItem();
					flags.setValue(16, RaldelinUtil.argi(ei.arg, 0));
				}
				break;
				case 31:
				{
					curTarget = flags.getValue(17);
					flags.setValue(17, getTargetTime(curTarget));	
					EventItem ei = (EventItem)boostItem.getAmpedItem();
					flags.setValue(18, RaldelinUtil.argi(ei.arg, 0));
				}
				break;
				case 36:
				{
					curTarget = flags.getValue(31);
					flags.setValue(31, getTargetTime(curTarget));	
					EventItem ei = (EventItem)boostItem.getAmpedItem();
					// Id 36 combines the ticket's add value (arg 1) and cap (arg 2) with the
					// stored value through getBoostBonus.
					flags.setValue(32, getBoostBonus(RaldelinUtil.argi(ei.arg, 1),flags.getValue(32), RaldelinUtil.argi(ei.arg, 2), ItemIconBoard2.getBoostTime(boostItem.id)));
				}
				break;
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				{
					curTarget = flags.getValue(33);
					EventItem ei = (EventItem)boostItem.getAmpedItem();
					// Ids 58 to 66 share one timer; when the stored value differs from this
					// ticket's arg 1 the time restarts from now, and arg 0 sets the duration with
					// no cap.
					if(flags.getValue(34) != RaldelinUtil.argi(ei.arg, 1))curTarget = 0;
					flags.setValue(33, getTargetTime(curTarget, RaldelinUtil.argi(ei.arg, 0),0));	
					flags.setValue(34, RaldelinUtil.argi(ei.arg, 1));
				}
				break;
			}
			try {
				amped.updateUserData(amped.command("write_mydata", flags));
				amped.updateUserData(amped.command("use_item", boostItem));
				reduce(boostItem);
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * E.g. add 10, max 50 and time left: current 20 gives 30; current 35 gives 45 > 40, so 40;
	 * current 5 gives 10; with no time left the result is just add.
	 */
	private int getBoostBonus(int addBonus, int curBonus, int maxBonus, long remainingTime)
	{
		int bonus;
		if(remainingTime <= 0)
		{
			bonus = addBonus;
		}
		else if(curBonus+addBonus > maxBonus - addBonus)
		{
			bonus = maxBonus - addBonus;
		}
		else if(curBonus < addBonus)
		{
			bonus = addBonus;
		}
		else
		{
			bonus = curBonus+addBonus;
		}
		return bonus;
	}
	public int getTargetTime(long curTarget, int addtime,int maxtime)
	{
		// addtime and maxtime are scaled by 60 against now; e.g. now 1000, add 2, max 12: current
		// 900 becomes 1120, 1600 becomes 1720, and 1650 is capped at 1720.
		long now = ServerTime.getTime() / 60000;
		if(maxtime > 0 && curTarget + 60*addtime > now + 60*maxtime)curTarget = now + 60*maxtime;
		else if(curTarget < now)
		{
			curTarget = now + 60 * addtime;
		}
		else
		{
			curTarget += 60 * addtime;
		}
		return (int)curTarget;
	}
	public int getTargetTime(long curTarget)
	{
		return getTargetTime(curTarget, 2, 12);
	}
	public boolean acceptDrag(DragSourceEvent e)
	{
		if(e.getModifiers() == 128 && swapable)
		{
			return false;
		}

		// A drag starts only from a selected, non-empty, non-putout cell that is enabled (any
		// state on swapable boards) and is not cell 0 holding kind 1.
		if(draggable && selected >= 0 && icons[selected].item != null && (icons[selected].isDraggable() || swapable) && !icons[selected].putout && !(icons[selected].item.kind == 1 && selected == 0))
		{ 
			playSound(1010);
			postActionEvent("hidemouse",e.getModifiers());
			return true;
		}
		return false;
	}
	public DragSourceDrawable getDragSourceDrawable()
	{
		return this;
	}
	public Object getDragSourceData()
	{
		return this;
	}
	public boolean acceptDrop(DropTargetEvent e)
	{
		return droppable;
	}

	public Rect2D getDragSourceBounds(float x, float y, Rect2D r)
	{
		// Latches the first offset so the drag image stays anchored for the whole drag.
		if(drawx == 0 && drawy == 0)
		{
			drawx = x;
			drawy = y;
		}
		return r.set(-drawx, -drawy, bnd.w, bnd.h);
	}
	public void paintDragSource(KWTGraphics g)
	{
		
		if(dnddrawicon && selected >= 0)
		{
			if(specialdraw)
			{
				g.kglSetEnable(3042, true);
				g.kglSetBlend(1);
				icons[selected].paint(selected, specialx, specialy, Icon.STATE_ENABLED, g);
				g.kglSetEnable(3042, false);
				return;
			}
			// Swap drags draw the icon shifted by xoff/yoff; when the pointer nears the visible
			// edge the board scrolls by 2 plus the pointer movement plus icons.length/100 (e.g. 10
			// and 300 icons give 15) and moves the cursor back to half an icon inside.
			float paintx = border+(selected%h)*iconw - xoff;
			float painty = border+(selected/h)*iconh - yoff;
			Vector2D mouse = getKWTManager().getMousePosition(this, new Vector2D());
			if(isout)
			{
				paintx = dragx - mouse.x + paintx;
				painty = dragy - mouse.y + painty;
				isout = false;
			}
			else if(swapable && (!getVisibleRect().contains(mouse.x + iconw / 2, mouse.y + iconh / 2) || !getVisibleRect().contains(mouse.x - iconw / 2, mouse.y - iconh / 2 ) ) )
			{
				
				paintx = dragx - mouse.x + paintx;
				painty = dragy - mouse.y + painty;
				
				if(mouse.y + iconh / 2 > getVisibleRect().y + getVisibleRect().h)
				{	
					
					movey = (int)(dragy - mouse.y);
					int moveto = (int)Math.min(bnd.h, getVisibleRect().y + getVisibleRect().h + (2 + Math.abs(movey)) + icons.length/100);
					scrollRectToVisible(0, moveto, 0, 0);
					dragy = moveto - (int)iconh/2;	
				}
				else if(mouse.y - iconh / 2  < getVisibleRect().y)
				{	
					movey = (int)(dragy - mouse.y);
					int moveto = (int)Math.max(0, getVisibleRect().y - (2 + Math.abs(movey) ) - icons.length/100);
					scrollRectToVisible(0, moveto, 0, 0);
					dragy = moveto+ (int)iconh/2;
				}
			
				if(mouse.x + iconw / 2  > getVisibleRect().x + getVisibleRect().w)
					dragx =(int)(getVisibleRect().x + getVisibleRect().w - iconw / 2);
				else if(mouse.x - iconw / 2  < getVisibleRect().x)
					dragx = (int)(getVisibleRect().x + iconw / 2 );
				setCursorPos(dragx, dragy);
				isout = false;
			}
			
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			icons[selected].paint(selected, paintx, painty, Icon.STATE_ENABLED, g);
			g.kglSetEnable(3042, false);
		}
	}
	protected boolean processDropTargetEvent(DropTargetEvent e)
	{
		switch(e.getID())
		{
			// Event 3001 on swapable boards sets isout, scrolls toward the pointer and moves the
			// cursor back inside, then always clears the drop marker.
			case 3001:	
			{
				if(swapable)
				{
					isout = true;
					Vector2D mouse = getKWTManager().getMousePosition(this, new Vector2D());
					if(mouse.y + iconh / 2 > getVisibleRect().y + getVisibleRect().h)
					{	
					
						movey = Math.abs((int)(dragy - mouse.y));
						int moveto = (int)Math.min(bnd.h, getVisibleRect().y + getVisibleRect().h + (2 + movey)+ icons.length/100);
						scrollRectToVisible(0, moveto, 0, 0);
						dragy = moveto - (int)iconh/2;	
					}
					else if(mouse.y - iconh / 2  < getVisibleRect().y)
					{	
						movey = Math.abs((int)(dragy - mouse.y));
						int moveto = (int)Math.max(0, getVisibleRect().y - (2 + movey) - icons.length/100);
					
						scrollRectToVisible(0, moveto, 0, 0);
						dragy = moveto + (int)iconh/2;	
					}
			
					if(mouse.x + iconw / 2  > getVisibleRect().x + getVisibleRect().w)
						dragx =(int)(getVisibleRect().x + getVisibleRect().w - iconw / 2);
					else if(mouse.x - iconw / 2  < getVisibleRect().x)
						dragx = (int)(getVisibleRect().x + iconw / 2);
					setCursorPos(dragx, dragy);
				}
				dropping = -1;
				repaint();
				break;
			}
			case 3002:
			{
				if(swapable)
				{
					// Tracks the pointer while hovering; movey is the vertical step since the last
					// event and sizes the scroll, and isout tells paintDragSource to shift the
					// image.
					movey = dragy == 0 ? 0 : Math.abs(dragy - e.getY());
					dragx = e.getX();
					dragy = e.getY();

					if(e.getY() + iconh / 2 > getVisibleRect().y + getVisibleRect().h)
					{
						isout = true;
						int moveto = (int)Math.min(bnd.h, getVisibleRect().y + getVisibleRect().h + (2+movey) + icons.length/100);
						scrollRectToVisible(0, moveto, 0, 0);
						dragy = moveto - (int)iconh/2;	
					}
					else if(e.getY() -iconh/2 < getVisibleRect().y)
					{
						isout = true;
						int moveto = (int)Math.max(0, getVisibleRect().y - (2+movey) - icons.length/100);
						scrollRectToVisible(0, moveto, 0, 0);
						dragy = moveto + (int)iconh/2;
					}
					if(e.getX() + iconw /2 > getVisibleRect().x +getVisibleRect().w)
					{
						isout = true;
						dragx =(int)( getVisibleRect().x + getVisibleRect().w - iconw/2);
					}
					else if(e.getX() - iconw /2 < getVisibleRect().x)
						{
							isout = true;
							dragx = (int)(getVisibleRect().x + iconw/2);
						}
					setCursorPos(dragx, dragy);
				}
				dropping = getSelectedIndex(e.getX(), e.getY());
			
				break;
			}
			case 3003:
			{
				// A swap needs a drop cell different from the grabbed one; the user items swap
				// their placement and the list is reloaded only when swapPlacement returns true.
				dropped= getSelectedIndex(e.getX(), e.getY());
				if(swapable &&  dropped > -1 && selected > -1 && dropped !=  selected )
				{
					items = GetAmped2.getAmped2().getUserItems();
					if(icons[dropped].item ==  null)
					{
						// Dropping on an empty cell walks back to the last filled cell, so the
						// item moves to the end of the filled cells.
						int swap = dropped - 1;
						while(icons[swap].item ==  null && swap >= 0){swap--;}
						if(selected != swap)
						{
							if(items.swapPlacement(icons[selected].item,icons[swap].item))
								updateSwap();
						}
					}
					else 
					{
						// A putout cell or cell 0 holding kind 1 can't be replaced, so the next
						// cell is used when it holds a regular item.
						if((icons[dropped].putout || (icons[dropped].item.kind == 1 && dropped == 0)))
						{
							int swap = dropped + 1;
							if(swap < icons.length && !icons[swap].putout && icons[swap].item != null && selected != swap)
							{
								if(items.swapPlacement(icons[selected].item,icons[swap].item))
									updateSwap();
							}
						}
						else
						{
						
							if(items.swapPlacement(icons[selected].item, icons[dropped].item))
								updateSwap();
						}
					}
				}
				postActionEvent("showmouse", 0);

				dropping = -1;
				repaint();
			}
		}
		return super.processDropTargetEvent(e);
	}
	/**
	 * Reloads the list of the moved item's kind from the panel type set by setSource; the
	 * equipment panel also reapplies equip because setItems resets states.
	 */
	public void updateSwap()
	{
		GetAmped2 amped = GetAmped2.getAmped2();
		if(source instanceof PlayerEquipPanel)
		{
			setItems(items.getEquipableList(amped.getUserInfo(), icons[selected].item.kind, true));
			equip(equiped);
		}
		else if(source instanceof PlayerItemPanel)
		{
			setItems(items.getList(icons[selected].item.kind));
		}
		else
		{
			System.out.println("No source set at iconboard");
		}
		swaped = true;
	}
	public void setSpecialDraw(boolean b, float x, float y)
	{
		specialdraw = b;
		// specialx/specialy change only when enabling, so disabling keeps the old point.
		if(specialdraw)
		{
			specialx = x;
			specialy = y;
		}
	}
	/**
	 * Per-cell state; an inner class so its paint can use the board's sizes, background mode,
	 * shownum, selected and textures.
	 */
	public class Icon
	{
		public static final int STATE_ENABLED = 0;
		public static final int STATE_FEW = 1;
		public static final int STATE_EQUIPED = 2;
		public static final int STATE_DISABLED = 3;
		UserItems.Item item;
		Texture tex;
		int backc;
		int state = STATE_ENABLED;
		int num;
		String numstr;
		boolean putout;
		/**
		 * Resets state and putout, disables numbered items with no count except id 0, and loads
		 * the texture; id 0 with no AmpedItem gets the putout icon and is marked putout.
		 */
		protected void setItem(UserItems.Item i)
		{
			item = i;
			state = STATE_ENABLED;
			putout = false;
			if(item != null)
			{
				setNum(item.num);
				if(num <= 0 && i.hasNumber() && i.id != 0)
					state = STATE_DISABLED;
				AmpedItem ai = i.getAmpedItem();
				if(ai != null)
				{
					String iconName = ai.getIcon();
					tex = Texture.fromResource(ResourceManager.getResource(iconName));
					if(tex != null)
					{
						// Registers the texture only when it has no id yet, then wraps it in a
						// GCTexture.
						if(tex.getID() == 0)GLRegistry.register(tex);
						if(tex != null)tex = new GCTexture(tex);
					}
				}
				else
				{
					if(i.id == 0)
					{
						tex = Texture.fromResource(ResourceManager.getResource("/icon/putout.agi"));
						putout = true;
					}
				}
				// Background tint by item kind; kinds not listed get the default.
				switch(i.kind)
				{
					case 5:backc = 0xcc6600ff;break;
					case 6:backc = 0x808080ff;break;
					case 7:backc = 0x999900ff;break;
					case 8:backc = 0x9966ccff;break;
					case 0:backc = 0xcc0000ff;break;
					case 11:backc = 0x669999ff;break;
					case 12:backc = 0x996666ff;break;
				case 13:backc = 0xcc6699ff;break;
				case 15:backc = 0x777700ff;break;
				default:
					backc = 0x006699ff;
					break;
				case 16:backc = 0x003399ff;break;
				}
			}
			else
			{
				tex = null;
			}
		}
		void setNum(int n)
		{
			num = n;
			// Single digits get a leading space, e.g. 7 becomes " 7" and 12 stays "12".
			numstr = num < 10 ? " " + n : ""+n;
		}
		public int getNum()
		{
			return num;
		}
		public boolean isEnabled()
		{
			// Only ENABLED and FEW count, so equipped, disabled and empty cells can't be picked;
			// isDraggable uses the same rule.
			if(item != null && state < STATE_EQUIPED)
				return true;
			return false;
		}
		public boolean isDraggable()
		{
			if(item != null && state < STATE_EQUIPED)
				return true;
			return false;
		}
		public UserItems.Item getItem()
		{
			return item;
		}
		protected void paint(int idx, float x, float y, int drawState, KWTGraphics g)
		{
			if(item != null)
			{
				if(putout)
				{	
					g.kglColor1ui(0xffffffff);
					iconout.draw(x+3, y+3, iconw - 6, iconh - 6, g);
				}
				else 
				{
					switch(iconback)
					{
						case ICONBACK_NORMAL:
							// The phase |t%800 - 400|/400 runs from 1 to 0 and back every 800
							// clock units, e.g. t=200 gives 0.5.
							g.kglColor1ui(KWTColor.interpolate(ibc[drawState],ibc2[drawState] , Math.abs((getClock().getTime() % 800) - 400)/ 400f));
							iconout.draw(x+1, y+1, iconw - 2, iconh - 2, g);
							g.kglColor1ui(backc);
							iconin.draw(x+3, y+3, iconw - 6, iconh - 6, g);
							break;
						case ICONBACK_SMALL:
							g.kglColor1ui(KWTColor.interpolate(ibc[drawState],ibc2[drawState] , Math.abs((getClock().getTime() % 800) - 400)/ 400f));
							iconout.draw(x+1, y+1, iconw - 2, iconh - 2, g);
							g.kglColor1ui(backc);
							iconout.draw(x+2, y+2, iconw - 4, iconh - 4, g);
							break;
						case ICONBACK_NONE:
							break;
					}
				}
				if(tex != null)
				{
					g.kglColor1ui(drawState == STATE_DISABLED ? 0xffffff90 :0xffffffff);
					tex.bind(g);
					// Centres the texture, e.g. cell 40 and texture 32 give an offset of 4.
					tex.draw( x+ (int)(iconw - tex.getRectWidth()) * 0.5f ,y+ (int)(iconh - tex.getRectHeight()) * 0.5f, g);
				}
				int tuneLevel = item.getTuneLevel();
				// Maps tune level to bar count, e.g. 5 gives 1, 25 gives 2, 60 gives 6; only six
				// bars are drawn, at fixed pixel offsets that do not scale with iconw.
				tuneLevel = (tuneLevel <= 0 ? 0 : Math.max(1, tuneLevel/10));
				if(iconback == ICONBACK_NORMAL && item.kind == 5 && tuneLevel > 0)			
				{				
					g.kglColor1ui(0x50);			
					iconout.draw(x+4, y+30, 32, 6, g);			
					for(int k = 0; k < 6; k++)			
					{				
						if(k < tuneLevel) 		
						{	
							g.kglSetBlend(2);
							g.setFill(0xaa9900ff);
						}
						else
						{
							g.kglSetBlend(1);
							g.setFill(0x30);
						}
						g.fillRect(x+6+k * 5, y+31, 3, 4, 0);			
					}			
					g.kglSetBlend(1);
				}	
			}
			else
			{
				g.kglColor1ui(0xffffffff);
				iconnon.draw(x+3, y+3, iconw - 6, iconh - 6, g);
			}
			if(shownum && item != null && item.hasNumber() && !putout)
			{
				// A count below item.num, as after reduce, is drawn in the highlight colour;
				// three-digit counts start further left to fit.
				if(num < item.num)g.kglColor1ui(0xffcc00ff);
				else g.kglColor1ui(0xffffffff);
				g.setFont(numfont, numlayout);
				if(num >= 100)g.drawString(numstr, x+3, y+33);
				else g.drawString(numstr, x+15, y+33);
			}
			if(idx == selected)
			{
				if(getFrame() >= 10)
				{
					// The white flash starts at frame 10 and fades quadratically: alpha 1 at 10,
					// 0.75 at 15, 0 at 20.
					g.setFill(1, 1, 1, 1 - (float)Math.pow((getFrame()-10)*0.1f, 2));
					g.fillRect(x+1,y+1 , iconw - 2, iconh - 2, 1);
				}
				g.setStroke(new Stroke(new KWTColor(0xffff33ff), 2), null);
				g.drawRect(x+1, y+1,iconw - 2, iconh - 2, 1);
			}
		}
	}
}
