/*
 * Shows a grid of item icons with a description panel below it, and closes once an item is chosen.
 * The popup can also have a shortcut row above the grid, a sort combo box and a widen button. init
 * and setBoard size every part from the column and row counts, at 40 pixels per icon. State is
 * kept per item kind: whether the shortcut row is shown, whether the grid is wide, and the sort
 * index. It is read from ClientSetting map key 56 in init and written back in end. Board events
 * pass through actionPerformed and itemStateChanged to protected process hooks that subclasses can
 * override.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.ItemSortInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedScrollPane;
import ga2.laf.amped2.AmpedSortComboBox;
import ga2.laf.amped2.ItemDescription;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.File;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

public class ItemListPopup extends AmpedPopupWindow{

	/**
	 * Most columns that setWideBoard and wideBoard allow: 18 when the look-and-feel size is 0,
	 * otherwise 24.
	 */
	public static final int POPSIZE_H = LookAndFeel.getLAF().getSize() == 0 ? 18 : 24;
	/**
	 * Most rows setWideBoard allows before it spreads items over more columns instead.
	 */
	public static final int EQUIP_POPSIZE_V = LookAndFeel.getLAF().getSize() == 0 ? 4 : 8;
	Texture popupback;
	protected ItemIconBoard2 board;
	AmpedScrollPane scroll;
	protected ItemDescription desc;
	/**
	 * Set only by processSelect; if it is still null in end, the popup was closed without a choice
	 * and sound 1012 plays.
	 */
	protected UserItems.Item selected;
	/**
	 * Once true, itemStateChanged ignores all further events, so the description stays on the
	 * chosen item.
	 */
	boolean over;
	AmpedSortComboBox cbox;
	AmpedScrollPane scscroll;
	ItemIconBoard2 scboard;
	AmpedButton2 scbutton;
	AmpedButton2 widenbutton;
	boolean scvisible = false;
	boolean widestate = false;
	/**
	 * Anchor position of the popup; setPosition replaces it, and wideBoard and narrowBoard measure
	 * their shifts from it.
	 */
	Vector2D poppos;
	/**
	 * Shortcut item ids by slot, where -1 means an empty slot; setScItems rebuilds the shortcut
	 * row from it after every layout change.
	 */
	int[] scid;
	/**
	 * Current column count; boardv is the current visible row count.
	 */
	int boardh;
	int boardv;
	int maxiconv;
	/**
	 * Last item sent to processItemStateChange, so hovering over the same item does not reset the
	 * description again.
	 */
	private UserItems.Item lastitem;

	public ItemListPopup(int _h, int _v, UserItems.Item[] list){
		this(_h, _v, 118, list);
	}

	/**
	 * Clamps both counts to at least 1 and builds its own board; a null list leaves the board
	 * empty.
	 */
	public ItemListPopup(int _h, int _v, int desch, UserItems.Item[] list){
		super();
		int h = Math.max(_h, 1);
		int v = Math.max(_v, 1);

		board = new ItemIconBoard2();
		board.setCapacity(h, v);
		if(list != null)board.setItems(list);

		init(h, v, desch);
	}

	public ItemListPopup(int _h, int _v, int desch, ItemIconBoard2 _board){
		this(_h, _v, desch, _board, false);
	}

	/**
	 * Uses a board supplied by the caller, and sc asks for a shortcut row; init sets the board's
	 * capacity, so the caller does not have to.
	 */
	public ItemListPopup(int _h, int _v, int desch, ItemIconBoard2 _board, boolean sc){
		super();
		board = _board;

		init(_h, _v, desch, sc);
	}

	private void init(int h, int v, int desch){
		init(h, v, desch, false);
	}

	private void init(int h, int v, int desch, boolean sc){
		GameSetting gs = GameSetting.getSetting();
		ClientSetting cs = ClientSetting.getSetting(); 
		Object o = cs.map.get(56);
		ItemSortInfo isi = o != null ? (ItemSortInfo)o:new ItemSortInfo();
		// kind is -1 when the board has no first item; the sort data and saved state are then
		// looked up under -1.
		byte kind = board.iconAt(0) != null && board.itemAt(0) != null ? board.itemAt(0).kind : (byte)-1;
		
		// a shortcut row makes no sense for a single item
		if(board.getItemSize(true)<=1)sc = false;
		popupback = KWTManager.getLibrary().getImage("panel_1");
		desc = new ItemDescription();
		scroll = new AmpedScrollPane(true, false);
		scroll.getScrollbar(0).setUnitInc(20);

		if(!sc){
			// For example h=8, v=4, desch=118 gives a 358x302 panel, the description at y 182 and
			// the scroll area at y 16 with height 166.
			bnd.set(0, 0, 38+40*h, desch+24+40*v);
			desc.setRect(8+2, bnd.h-desch-2, bnd.w-8-6, desch);
			add(desc);
			scroll.setRect(8+2, 16, bnd.w-8-6, bnd.h-desc.bnd.h-18);
			add(scroll);
			scroll.setContent(board);
			
			Vector2D vec = board.getPreferredSize(new Vector2D());
			board.bnd.set(0, 0, scroll.bnd.w, vec.y);
		} else {
			// 42 extra pixels leave room for the 45-pixel shortcut strip at y 17, so the main
			// scroll area starts at y 63.
			bnd.set(0, 0, 38+40*h, desch+24+40*v+42);
			desc.setRect(8+2, bnd.h-desch-2+6, bnd.w-8-6, desch);
			add(desc);
			scroll.setRect(8+2, 46+17, bnd.w-8-6, bnd.h-desc.bnd.h-60);
			add(scroll);
			scroll.setContent(board);

			Vector2D vec = board.getPreferredSize(new Vector2D());
			board.bnd.set(0, 0, scroll.bnd.w, vec.y);
			
			board.setBoardType(0);

			scscroll = new AmpedScrollPane(false, false);
			scscroll.setRect(8+2, 17, bnd.w-8-6, 40+5);
			add(scscroll);
			
			scboard = new ItemIconBoard2();
			scboard.setCapacity(h, 1);
			vec = scboard.getPreferredSize(new Vector2D());
			scboard.bnd.set(0, 0, scroll.bnd.w, vec.y);
			scboard.addItemListener(this);
			scboard.addActionListener(this);
			scboard.setBoardType(1);
			scboard.setSelectSound(1029);
			scscroll.setContent(scboard);
			
			// The board rect is moved up by the shortcut row height plus one and given the scroll
			// height plus one.
			board.setBoardRect(board.bnd.x, board.bnd.y-scboard.bnd.h-1, board.bnd.w, scroll.bnd.h+1);
			
			scboard.setBoardRect(board.bnd.x, board.bnd.y-scboard.bnd.h-1, board.bnd.w, scboard.bnd.h+board.bnd.h+1);

			scbutton = new AmpedButton2();
			scbutton.setShadow(false);
			scbutton.setRect(bnd.w-27, -10, 27, 25);
			scbutton.addActionListener(this);
			scbutton.setIcon("menuarrow");
			scbutton.setColorType(0);
			scbutton.setControlPosOffset(0, 10);
			add(scbutton);
			
			// With no ids, setScItems leaves every shortcut slot empty until ids are given.
			scid = new int[0];
		}
		
		boardh = h;
		boardv = v;
		
		board.addItemListener(this);
		board.addActionListener(this);
		board.setSelectSound(1029);
		// Rows are the items divided by columns, rounded up, with at least 4; for example 45 items
		// in 8 columns gives 44/8+1 = 6 rows.
		board.setCapacity(boardh, Math.max((board.getItemSize(true)-1)/boardh+1, 4));
		// bx moves the combo box left of the shortcut button when that button exists.
		int bx = scbutton != null ? (int)scbutton.bnd.w+1 : 0;
		
		if(gs.itemsortenabled){
			int[] sortdata = gs.getItemSortData(kind);
			// The sort box is built only when the kind has at least two sort entries.
			if(sortdata != null && sortdata.length>=2){
				cbox = new AmpedSortComboBox(board);
				cbox.addItem(sortdata);
				cbox.setRect(bnd.w-125-bx, -11, 125, 27);
				cbox.addActionListener(this);
				cbox.setControlPosOffset(0, 11);
				add(cbox);
			}
		}

		if(isi.getInfo(kind) != null){
			scvisible = isi.getInfo(kind).scstate;
			widestate = isi.getInfo(kind).widestate;
			// Index 0 is the default order, so the items are re-sorted only for another saved
			// choice.
			if(cbox != null && isi.getInfo(kind).selected != 0){
				cbox.setSelectedIndex(isi.getInfo(kind).selected);
				cbox.sort();
			}
		}

		poppos = new Vector2D();
		getGlobalPosition(poppos);
		
		// The shortcut strip is built visible, so it is hidden here when the saved state says
		// hidden, or when there is no saved state.
		if(scbutton != null && !scvisible)hideShortcut();
	}

	public ItemIconBoard2 getIconBoard(){
		return board;
	}

	public UserItems.Item getSelected(){
		return selected;
	}

	@Override
	public void paint(KWTGraphics g){
		// Blending is turned on only while the back hook, the panel texture and the front hook
		// draw, and is turned off before the children paint.
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		paintBack(g);
		g.kglColor1ui(0xFFFFFFFF);
		// The panel texture is drawn from y 8 and is 6 pixels larger than the bounds in each
		// direction.
		popupback.draw(0, 8, bnd.w+6, bnd.h+6, g);
		paintFront(g);
		g.kglSetEnable(3042, false);
		super.paint(g);
	}

	protected void paintBack(KWTGraphics g){}
	protected void paintFront(KWTGraphics g){}

	@Override
	public void actionPerformed(ActionEvent e){
		e.consume();
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if(src == board){
			if("update".equals(cmd)){
				processUpdate((UserItems.Item[])e.getArgument());
			} else
			if("hidemouse".equals(cmd)){
				processHideMouse();
			} else
			if("showmouse".equals(cmd)){
				processShowMouse();
			} else
			if("select".equals(cmd)){
				processSelect(board.getSelectedItem());
			} else
			if("swaped".equals(cmd) && cbox != null){
				// Moving items while a non-default sort is active asks the user first; only "yes"
				// resets the box to index 0 and saves the order; any other answer saves nothing.
				if(cbox.getSelected() != 0){
					GameSetting set = GameSetting.getSetting();
					if("yes".equals(smallConfiemPopup(set.getLocalText("$menu.playerequip.sort", set.getSortName(0)), this, 1))){
						cbox.setSelectedIndex(0);
						cbox.save();
					}
				} else {
					cbox.save();
				}
			}
		} else
		if(src == scboard){
			if("update".equals(cmd)){
				processUpdate((UserItems.Item[])e.getArgument());
			} else
			if("hidemouse".equals(cmd)){
				processHideMouse();
			} else
			if("showmouse".equals(cmd)){
				processShowMouse();
			} else
			if("select".equals(cmd)){
				// When the shortcut row allows dragging, selecting a slot removes that shortcut
				// instead of choosing the item.
				if(scboard.getDraggable())delShortcut(scboard.getSelectedIndex());
				else processSelect(scboard.getSelectedItem());
			}
		} else
		if(src == cbox){
			cbox.sort();
			// After sorting, there are at least as many rows as fit in the visible scroll height.
			board.setCapacity(boardh, Math.max((board.getItemSize(true)-1)/boardh+1, (int)(scroll.bnd.h/board.iconh)));
		} else
		if(src == scbutton){
			if(scvisible){
				hideShortcut();
			} else {
				showShortcut();
			}
		} else
		if(src == widenbutton){
			if(widestate){
				narrowBoard();
			} else {
				wideBoard();
			}
		}
	}

	@Override
	public void setPosition(Vector2D _pos, Vector2D _dim){
		// Also stores the position as the new anchor in poppos.
		super.setPosition(_pos, _dim);
		this.poppos = _pos;
	}

	/**
	 * Works out columns and rows from the item count. For example with 8 rows allowed and 24
	 * columns at most: 100 items need 13 rows, so rows become 8; with the shortcut row hidden,
	 * columns are max(99/9+1, 8) = 12. When the grid is not wide the limit is 10, so 10 columns
	 * and 99/10+1 = 10 rows, capped by getMaxIconV. When the grid is wide, the 12 columns stay and
	 * the popup moves left by (12-10)*20 = 40.
	 */
	public void setWideBoard(boolean widebtn){
		
		int size = board.getItemSize(true);
		if(size>=EQUIP_POPSIZE_V*8 && size<EQUIP_POPSIZE_V*POPSIZE_H){
			UserItems.Item item = board.itemAt(0);
			// In this size range, a first item whose kind passes outCheck and whose id is non-zero
			// counts as one extra slot.
			if(AmpedSortComboBox.outCheck(item.kind) && item.id != 0)size++;
		}

		// bh is the narrow column count, at most 10, that the leftward shift is measured from.
		int bh = 8;
			boardh = 8;
			boardv = 4;
			if(size > 32){
				boardv = (size-1)/8+1;
			}
			if(boardv>EQUIP_POPSIZE_V){
				boardv = EQUIP_POPSIZE_V;
				// When there is no shortcut row, or it is hidden, one more row is counted when
				// spreading items over columns.
				int scv = scboard != null && scvisible ? 0 : 1;
				boardh = bh = Math.max((size-1)/(boardv+scv)+1, 8);
				int max = widebtn && !widestate ? 10 : POPSIZE_H;
				if(bh>10){
					bh = 10;
				} else {
					// Ten columns or fewer fit without widening, so no widen button is made.
					widebtn = false;
				}
				if(boardh > max){
					boardh = max;
					boardv = (size-1)/boardh+1;
					if(boardv+scv > getMaxIconV())boardv = getMaxIconV()-scv;
				}
			} else {
				widebtn = false;
			}
			if(widebtn){
				widenbutton = new AmpedButton2();
				widenbutton.setShadow(false);
				widenbutton.addActionListener(this);
				widenbutton.setIcon(widestate ? "tri1rev" : "tri1");
				widenbutton.setColorType(0);
				widenbutton.setControlPosOffset(0, 10);
				add(widenbutton);
			}
		
		setBoard();
		// setPosition replaces poppos, so restore the original anchor afterwards
		Vector2D pos = new Vector2D(poppos);
		// The popup moves 20 pixels left for each column beyond bh.
		setPosition(new Vector2D(poppos.x-(boardh-bh)*20, pos.y), LookAndFeel.getLAF().getSizeDimension());
		poppos.set(pos);
		processItemStateChange(null);
	}

	/**
	 * Rebuilds the panel and child rects from boardh and boardv. Without a shortcut row, 40 pixels
	 * are added when the items, at 8 per row, need more rows than boardv.
	 */
	private void setBoard(){
		
		if(scboard == null){
			int v = (board.getItemSize(true)-1)/8+1 > boardv ? 40 : 0;
			bnd.set(0, 0, 38+40*boardh, desc.bnd.h+24+40*boardv+v);
			desc.setRect(8+2, bnd.h-desc.bnd.h-2, bnd.w-8-6, desc.bnd.h);
			
			scroll.setRect(8+2, 16, bnd.w-8-6, bnd.h-desc.bnd.h-18);
			board.setCapacity(boardh, Math.max((board.getItemSize(true)-1)/boardh+1, 4));
		} else {
			int scv = scvisible ? 40 : 0;
			// A hidden shortcut row still gets 40 pixels when the items overflow boardv rows at 8
			// per row.
			if(scv == 0 && (board.getItemSize(true)-1)/8+1 > boardv)scv = 40;
			bnd.set(0, 0, 38+40*boardh, desc.bnd.h+26+40*boardv+scv);
			desc.setRect(8+2, bnd.h-desc.bnd.h+4, bnd.w-8-6, desc.bnd.h);
			
			if(scvisible){
				scroll.setRect(8+2, 46+17, bnd.w-8-6, bnd.h-desc.bnd.h-60);
				scscroll.setRect(8+2, 17, bnd.w-8-6, 40+5);
				// The board rect is reset only when the visible area holds more rows than the
				// items need.
				if(scroll.bnd.h/board.iconh > (board.getItemSize(true)-1)/boardh+1)
					board.setRect(8+2, 46+17, bnd.w-8-6, bnd.h-desc.bnd.h-60);
			} else {
				scroll.setRect(8+2, 23, bnd.w-8-6, bnd.h-desc.bnd.h-20);
				scscroll.setRect(8+2, 17, bnd.w-8-6, 5);
				if(scroll.bnd.h/board.iconh > (board.getItemSize(true)-1)/boardh+1)
					board.setRect(8+2, 23, bnd.w-8-6, bnd.h-desc.bnd.h-20);
			}
			scbutton.setRect(bnd.w-27, -10, 27, 25);
			scboard.setCapacity(boardh, 1);
			scscroll.setEnabled(scvisible);
			scboard.setVisible(scvisible);
			scboard.setEnabled(scvisible);
			// The shortcut row gets boardh slots, so it is rebuilt from scid using the kind of the
			// first board item.
			setScItems(board.itemAt(0).kind, scid);

			// Board type 0 goes with a visible shortcut row and -1 with a hidden one, the same as
			// in showShortcut and hideShortcut.
			board.setBoardType(scvisible ? 0 : -1);
			
			Vector2D vec = board.getPreferredSize(new Vector2D());
			board.bnd.set(0, 0, scroll.bnd.w, vec.y);

			board.setCapacity(boardh, Math.max((board.getItemSize(true)-1)/boardh+1, (int)(scroll.bnd.h/board.iconh)));
			board.setBoardRect(board.bnd.x, board.bnd.y-scboard.bnd.h-1, board.bnd.w, scroll.bnd.h+1);
			
			scboard.setBoardRect(board.bnd.x, board.bnd.y-scboard.bnd.h-1, scboard.bnd.w, scscroll.bnd.h+scroll.bnd.h+1);
		}
		
		// lay out the header controls from the right edge
		int bx = scbutton != null ? (int)scbutton.bnd.w+1 : 0;
		if(widenbutton != null){
			// The widen button sits left of the shortcut button, and the combo box sits left of
			// both.
			widenbutton.setRect(bnd.w-27-bx, -10, 27, 25);
			bx += (int)widenbutton.bnd.w+1;
		}
		
		if(cbox != null)cbox.setRect(bnd.w-125-bx, -11, 125, 27);
	}

	/**
	 * Rows that fit from the popup top to the bottom of the screen, less the description and two
	 * more rows, truncated. For example (768-200-118)/40-2 gives 9.
	 */
	public int getMaxIconV(){
		return (int)((LookAndFeel.getLAF().getSizeDimension().y-poppos.y-desc.bnd.h)/board.iconh-2);
	}

	/**
	 * Changes only child rects, not the panel size: the strip grows to 45 pixels and the grid
	 * moves down to y 63.
	 */
	private void showShortcut(){
		scscroll.setRect(8+2, 17, bnd.w-8-6, 40+5);
		scscroll.setEnabled(true);
		scboard.setVisible(true);
		scboard.setEnabled(true);
		scroll.setRect(8+2, 46+17, bnd.w-8-6, bnd.h-desc.bnd.h-60);
		board.setCapacity(boardh, Math.max((board.getItemSize(true)-1)/boardh+1, (int)(scroll.bnd.h/board.iconh)));
		board.setBoardType(0);
		scbutton.setIcon("menuarrow");
		board.setBoardRect(board.bnd.x, board.bnd.y-scboard.bnd.h-1, board.bnd.w, scroll.bnd.h+1);
		scboard.setBoardRect(board.bnd.x, board.bnd.y-scboard.bnd.h-1, scboard.bnd.w, scscroll.bnd.h+scroll.bnd.h+1);
		scvisible = true;
	}

	/**
	 * The strip shrinks to 5 pixels, not zero, and the grid moves up to y 23.
	 */
	private void hideShortcut(){
		scscroll.setRect(8+2, 17, bnd.w-8-6, 5);
		scscroll.setEnabled(false);
		scboard.setVisible(false);
		scboard.setEnabled(false);
		scroll.setRect(8+2, 23, bnd.w-8-6, bnd.h-desc.bnd.h-20);
		board.setCapacity(boardh, Math.max((board.getItemSize(true)-1)/boardh+1, (int)(scroll.bnd.h/board.iconh)));
		board.setBoardType(-1);
		scbutton.setIcon("star1");
		scvisible = false;
	}

	/**
	 * Columns are set so every item fits in bv rows, at most POPSIZE_H; for example 150 items and
	 * 9 rows gives 149/9+1 = 17. super.setPosition keeps poppos, so narrowBoard can return to it.
	 */
	private void wideBoard(){
		int bh = boardh;
		int bv = scvisible && scboard != null ? boardv : boardv+1;
		boardh = (board.getItemSize(true)-1)/bv+1;
		if(boardh > POPSIZE_H)boardh = POPSIZE_H;
		setBoard();
		widestate = true;
		widenbutton.setIcon("tri1rev");
		super.setPosition(new Vector2D(poppos.x-(boardh-bh)*20, poppos.y), LookAndFeel.getLAF().getSizeDimension());
		processItemStateChange(null);
	}

	/**
	 * Same count as wideBoard, capped at 10 columns, then puts the popup back at the anchor.
	 */
	private void narrowBoard(){
		int bv = scvisible && scboard != null ? boardv : boardv+1;
		boardh = (board.getItemSize(true)-1)/bv+1;
		if(boardh > 10)boardh = 10;
		setBoard();
		widestate = false;
		widenbutton.setIcon("tri1");
		super.setPosition(poppos, LookAndFeel.getLAF().getSizeDimension());
		processItemStateChange(null);
	}

	@Override
	protected boolean processDropTargetEvent(DropTargetEvent e){
		switch(e.getID()){
		case 3003:
			if(e.getSource() == scboard){
				setShortcut(e);
			} else if(e.getSource() == board){
				if(e.getData() == scboard)delShortcut(scboard.getSelectedIndex());
			}
			break;
		}
		return e.isConsumed();
	}

	protected void processUpdate(UserItems.Item[] i){
	}

	/**
	 * Hides the cursor over the parent, both boards, the popup and the scrollbars;
	 * processShowMouse undoes this.
	 */
	protected void processHideMouse(){
		KWTCursor c = KWTManager.getLibrary().getCursor("none");
		getParent().setCursor(c);
		board.setCursor(c);
		if(scboard != null)scboard.setCursor(c);
		setCursor(c);
		scroll.setScrollCursors(0, c);
		if(scscroll != null)scscroll.setScrollCursors(0, c);
	}

	protected void processShowMouse(){
		KWTCursor c = KWTManager.getLibrary().getCursor("finger");
		getParent().setCursor(null);
		board.setCursor(c);
		if(scboard != null)scboard.setCursor(c);
		setCursor(c);
		scroll.setScrollCursors(0, c);
		if(scscroll != null)scscroll.setScrollCursors(0, c);
	}

	/**
	 * Sleeps 200 ms on the calling thread before end closes the popup.
	 */
	protected void processSelect(UserItems.Item i){
		selected = i;
		over = true;
		try {
			Thread.sleep(200);
		} catch(Exception e){}
		end();
	}

	@Override
	public void itemStateChanged(ItemEvent e){
		if(over)return;
		Object src = e.getSource();
		if(src == board){
			UserItems.Item i = board.getSelectedItem();
			if(i == null)i = board.getMouseOveredItem();
			if(i != lastitem){
				processItemStateChange(i);
				lastitem = i;
			}
		} else if(src == scboard){
			UserItems.Item i = scboard.getSelectedItem();
			if(i == null)i = scboard.getMouseOveredItem();
			if(i != lastitem){
				processItemStateChange(i);
				lastitem = i;
			}
		}
	}

	protected void processItemStateChange(UserItems.Item i){
		desc.setItem(i);
	}

	/**
	 * A drop from the main board puts a clone of the item in the target slot. Items that are null,
	 * or counted with num 0 or less, are rejected, as are targets outside 0..boardh-1. A drop
	 * within the row swaps the two slots. Both cases then flag the board's shortcuts as changed.
	 */
	public void setShortcut(DropTargetEvent e){
		Object src = e.getData();
		if(src == board){
			UserItems.Item i = board.getSelectedItem();
			if(i == null || i.hasNumber() && i.num <= 0)return;
			int di = scboard.getDroppedIndex();
			if(di<0 || di>=boardh)return;
			int idx = scboard.itemIndexOf(i.kind, i.id);
			UserItems.Item[] sci = new UserItems.Item[scboard.getItemSize()];
			for(int j=0;j<sci.length;j++){
				if(j == di){
					sci[j] = i.clone();
				} else
				if(scboard.iconAt(j) != null){
					sci[j] = scboard.itemAt(j);
				}
			}
			// the item may only appear once in the shortcut row
			if(idx>=0 && idx!=di)sci[idx] = null;
			scboard.setItems(sci);
		} else if(src == scboard){
			int si = scboard.getSelectedIndex();
			int di = scboard.getDroppedIndex();
			if(si>=0 && di>=0){
				UserItems.Item[] sci = new UserItems.Item[scboard.getItemSize()];
				for(int j=0;j<sci.length;j++){
					if(scboard.iconAt(j) != null){
						sci[j] = scboard.itemAt(j);
					}
				}
				UserItems.Item tmp = new UserItems.Item();
				tmp = scboard.itemAt(di);
				sci[di] = scboard.itemAt(si);
				sci[si] = tmp;
				scboard.setItems(sci);
			}
		}
		board.setScFlag(true);
	}
	
	/**
	 * Copies every slot except si, so an index of -1 keeps them all; the board is flagged as
	 * changed either way.
	 */
	public void delShortcut(int si){
		UserItems.Item[] sci = new UserItems.Item[scboard.getItemSize()];
		for(int j=0;j<sci.length;j++){
			if(j != si)sci[j] = scboard.itemAt(j);
		}
		scboard.setItems(sci);
		board.setScFlag(true);
	}

	/**
	 * Fills boardh slots. Slots with no id, id -1, an item not on the board, or a counted item
	 * with num 0 stay empty; filled slots copy the icon state and count from the board.
	 */
	public void setScItems(byte kind, int[] id){
		if(scboard == null || board == null)return;
		scid = id;
		UserItems.Item[] sclist = new UserItems.Item[boardh];
		int[] state = new int[boardh];
		int[] num = new int[boardh];
		boolean hasNum = UserItems.hasNumber(kind);
		for(int i=0;i<sclist.length;i++){
			state[i] = 0;
			sclist[i] = null;
			if(i>=id.length || id[i]==-1)continue;
			int idx = board.itemIndexOf(kind, id[i]);
			if(idx>=0 && (!hasNum || board.itemAt(idx).num>0)){
				sclist[i] = board.itemAt(idx).clone();
				state[i] = board.iconAt(idx).getState();
				num[i] = board.iconAt(idx).getNum();
			}
		}
		scboard.setItems(sclist);
		scboard.privatelyCheck();
		for(int i=0;i<state.length;i++){
			scboard.setState(i, state[i]);
			scboard.setNum(i, num[i]);
		}
	}

	/**
	 * Returns boardh entries with -1 placeholders for empty slots; with no shortcut row or an
	 * empty board, every entry is null.
	 */
	public UserItems.Item[] getScItems(){
		UserItems.Item[] sci = new UserItems.Item[boardh];
		if(board.iconAt(0) != null && scboard != null){
			byte kind = board.itemAt(0).kind;
			for(int i=0;i<sci.length;i++){
				if(scboard.iconAt(i) != null && scboard.itemAt(i) != null){
					sci[i] = scboard.itemAt(i);
				} else {
					// empty slots are marked with id -1
					sci[i] = new UserItems.Item(kind, -1);
				}
			}
			return sci;
		}
		return sci;
	}

	public void setDnD(boolean drag, boolean drop){
		if(scboard == null)return;
		scboard.setDnD(drag, drop);
	}

	@Override
	public void end(){
		ClientSetting cs = ClientSetting.getSetting();
		Object o = cs.map.get(56); 
		byte kind = board.iconAt(0) != null && board.itemAt(0) != null ? board.itemAt(0).kind : (byte)-1;
		ItemSortInfo isi = o != null ? (ItemSortInfo)o:new ItemSortInfo();
		processShowMouse();
		setEnabled(false);
		board.removeItemListener(this);
		board.removeActionListener(this);
		if(scboard != null){
			scboard.removeItemListener(this);
			scboard.removeActionListener(this);
		}
		if(selected == null)playSound(1012);
		if(cbox != null){
			if(cbox.getSelected() != 0)cbox.defaultsort();
			cbox.removeActionListener(this);
			if(isi.getInfo(kind) != null)isi.getInfo(kind).selected = cbox.getSelected();
		}
		if(scbutton != null){
			scbutton.removeActionListener(this);
			if(isi.getInfo(kind) != null)isi.getInfo(kind).scstate = scvisible;
		}
		if(widenbutton != null){
			widenbutton.removeActionListener(this);
			if(isi.getInfo(kind) != null)isi.getInfo(kind).widestate = widestate;
		}
		if(GameSetting.getSetting().itemsortenabled){
			cs.map.put(56, isi);
			try {
				File current = new File("bin/cache");
				if(!current.isDirectory()){
					current.mkdir();
				}
				cs.save("bin/cache/clientsetting");
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
		super.end();
	}
}
