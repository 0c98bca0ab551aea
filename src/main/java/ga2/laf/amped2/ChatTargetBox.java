/*
 * Lets the user pick who a chat message goes to. The compact box paints only the currently
 * selected target. Pressing it opens a modal Popup that lists every target from a snapshot of the
 * list. Targets are Item objects held in items, and selected is the shared index into that list.
 * setData and setRotenData rebuild the list for the current mode, carrying over private-tell
 * entries and the prior selection, while addTell and updateTellUserInfo maintain the tell entries.
 * Tell items render a small 3D avatar instead of an icon, and several list-touching methods
 * synchronize on the box.
 */
package ga2.laf.amped2;

import ga2.data.PlayerViewData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLModel;
import raldelin.gfx.Scene;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Window;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Clock;
import raldelin.util.Vector2DPool;

public class ChatTargetBox extends Container {

	public static final int ITEM_AREA = 0;
	public static final int ITEM_ALL = 1;
	public static final int ITEM_GUILD = 2;
	public static final int ITEM_TEAM = 3;
	public static final int ITEM_PARTY = 4;
	public static final int ITEM_ROTEN = 5;
	public static final int ITEM_CHANNEL = 6;
	public static final int ITEM_ALLCH = 7;
	public static final int ITEM_GMALLCH = 8;
	
	public static final int ITEM_TELL = 10;
	
	/**
	 * Targets in display order; ITEM_TELL entries are private-message targets, and the other
	 * entries keep eid at -1.
	 */
	ArrayList items;
	/**
	 * Index into items of the current target; paint and getSelectedItem read it, and the Popup
	 * writes it back through setSelectedIndex.
	 */
	int selected;
	Texture c08, back;
	
	/**
	 * True only for the duration of the pop.show call in showPopup, so showShortPopup skips
	 * opening another popup meanwhile.
	 */
	boolean popupshow = false;
	
	/**
	 * One selectable target, built either from a type constant (localized label, icon, tint) or
	 * from a user for a tell, in which case it carries an avatar view instead of an icon.
	 */
	public class Item {
		public int type;
		public UserInfo ui;
		public int eid = -1;
		
		protected Texture icon;
		protected KWTColor color;
		protected TextFigure label;
		protected PlayerAvatorView pv;
		protected Scene dummyscene;

		/**
		 * Width from the previous paint; the label is shortened again only when the width changes.
		 */
		float prevWidth;
		
		public Item(int t) {
			String s = "";
			GameSetting set = GameSetting.getSetting();
			
			type = t;
			color = new KWTColor(0,0,0);
			
			// Team and roten keep the initial color set above; a type not listed leaves the label
			// empty and the icon null.
			switch (type) {
			case ITEM_AREA : 
				s = set.getLocalText("$chattarget.area");
				icon = KWTManager.getLibrary().getImage("icon_chatsay28");
				color.set(204,0,0,255);
				break;
			case ITEM_ALL : 
				s = set.getLocalText("$chattarget.all");
				icon = KWTManager.getLibrary().getImage("icon_chatsay28");
				color.set(210,181,0,255);
				break;
			case ITEM_GUILD : 
				s = set.getLocalText("$chattarget.guild");
				icon = KWTManager.getLibrary().getImage("icon_chatsay28");
				color.set(0,165,210,255);
				break;
			case ITEM_TEAM : 
				s = set.getLocalText("$chattarget.team");	
				icon = KWTManager.getLibrary().getImage("icon_chatsay28");
				break;
			case ITEM_PARTY : 
				s = set.getLocalText("$chattarget.party");	
				icon = KWTManager.getLibrary().getImage("icon_chatsay28");
				color.set(210,109,0,255);
				break;
			case ITEM_ROTEN : 
				s = set.getLocalText("$chattarget.roten");	
				icon = KWTManager.getLibrary().getImage("icon_chatsay28");
				break;
			case ITEM_CHANNEL  : 
				s = set.getLocalText("$chattarget.channel");
				icon = KWTManager.getLibrary().getImage("icon_chatmega1");
				color.set(255,161,170,255);
				break;
			case ITEM_ALLCH : 
				s = set.getLocalText("$chattarget.allchannel");
				icon = KWTManager.getLibrary().getImage("icon_chatmega2");
				color.set(134,56,255,255);
				break;
			case ITEM_GMALLCH : 
				s = set.getLocalText("$chattarget.gmallchannel");
				icon = KWTManager.getLibrary().getImage("icon_chatmega2");
				color.set(255,100,100,255);
				break;
			}
			label = new TextFigure(s);
			label.setAlignment(4);
		}
		public Item(int e, UserInfo u) {
			type = ITEM_TELL;
			eid = e;
			ui = u;
			// A tell label shows the user's name in a fixed style and color rather than a
			// localized string.
			label = new TextFigure(u.name);
			label.setTextStyle(new TextStyle("gothic",	new GLFontLayout(1, 1, 0.3f, 0, 0),	
					new KWTColor(0xcc3300ff)), null);
			label.setAlignment(4);
			
			pv = new PlayerAvatorView();
			PlayerViewData d = new PlayerViewData();
			d.set(u.head, u.face, u.body, u.deco, (short)0, u.skin);
			pv.setData(d, 1);
			pv.setEdge(true);
			
			// Empty scene, passed only as the draw context for the avatar models in drawFace.
			dummyscene = new Scene(0,0);
		}
		
		/**
		 * Same as Item(t) with a count appended; for example, a label L with num 3 becomes "L
		 * (3)".
		 */
		public Item(int t, int num) {
			this(t);
			label.setText(label.getText()+" ("+num+")");
		}
		
		public void paint(float x, float y, float w, float h, KWTGraphics g) {
			if (label != null) {
				// Text starts 36 units in, leaving the left column for the icon or face;
				// subtracting 39 also leaves a small right margin.
				label.setRect(x+36, y, w-39, h);
				if (w != prevWidth) label.reduceStrWidth();
				label.paint(g);
			}
			if (icon != null) {
				// 3042 = GL_BLEND
				g.kglSetEnable(3042, true);
				g.kglSetBlend(1);
				float iconW = icon.getRectWidth();
				float iconH = icon.getRectHeight();
				g.setColor(color);
				// Centers the icon in a 38-wide column and vertically in the row, truncated to
				// whole units; for example, a 28x28 icon in a 24-high row is drawn at x+5, y-2.
				icon.draw(x+(int)((38-iconW)*0.5f), y+(int)((h-iconH)*0.5f), g);
				g.kglSetEnable(3042, false);
			}
			if (pv != null) {
				drawFace(pv, x, y,w,h,g);
			}

			prevWidth = w;
		}
		
		/**
		 * Renders the avatar into a 38x44 viewport centered vertically on the row. It clears depth
		 * there so earlier drawing cannot hide the model, then applies the shared lookatmat camera
		 * with z flipped. Model elements 2, 1 and 5 are drawn with depth testing, after which
		 * attributes are restored and projection returns to orthographic. Each push is matched by
		 * a pop in reverse order, so the caller's matrix and enable state come back unchanged.
		 */
		protected void drawFace(PlayerAvatorView p, float x, float y, float w, float h, KWTGraphics g) {
			float cy = y + h * 0.5f;
			
			g.clearDepth(x, cy-22, 38, 44);
			
			g.kglPushMatrix();
			setPerspective(x, cy-22, 38, 44, 20, 38/44f, 0.2f, 10f, g);

			// 8192 = GL_ENABLE_BIT
			g.kglPushAttrib(8192);
			g.kglPushMatrix();
			
			g.kglMultMatrix(lookatmat.e);
			g.kglScale(1,1,-1);
			
			// GL_BLEND, GL_CULL_FACE, GL_DEPTH_TEST, GL_LESS
			g.kglSetEnable(3042, false);
			g.kglSetEnable(2884, true);
			g.kglSetEnable(2929, true);
			g.kglDepthFunc(513);
			g.kglDepthMask(true);
			g.kglBindTexture(0);
			g.kglColor1ui(0xffffffff);

			p.checkSkin();

			KGLModel m;
			if ((m=p.elementAt(2)) != null) {
				m.draw(dummyscene, g);
			}
			if ((m=p.elementAt(1)) != null) {
				m.draw(dummyscene, g);
			}
			if ((m=p.elementAt(5)) != null) {
				// Only element 5 may blend, using the blend mode stored on its model; popping the
				// enable attributes turns blending off again afterwards.
				if (m.attr.blend != 0) {
					g.kglSetEnable(3042, true);
					g.kglSetBlend(m.attr.blend);
				}
				m.draw(dummyscene, g);
			}
			g.kglPopMatrix();
			g.kglPopAttrib();
			
			setOrtho(g);
			
			g.kglPopMatrix();
		}
		
		/**
		 * Applies new user info only to a tell item with the same entry id or the same user id
		 * hash. It reuses the avatar's existing view data object and refreshes its parts.
		 */
		public void updateTellUserInfo(UserInfo u) {
			if (type == ITEM_TELL && (eid == u.entryid || (ui!=null && ui.useridhash == u.useridhash))) {
				ui = u;
				this.eid = u.entryid;
				PlayerViewData d = pv.getViewData();
				d.set(ui.head, ui.face, ui.body, ui.deco, (short)0, ui.skin);			
				pv.setData(d, 1);
				pv.setEdge(true);
				pv.setSkinCheckFlag(false);
			}
		}
	}
	/**
	 * Camera shared by every Item: translated by (0, -0.2, -2.6), then oriented with lookAt toward
	 * +z with y up.
	 */
	static Matrix lookatmat = new Matrix();
	static {
		lookatmat.translate(0,-0.2f,-2.6f).lookAt(new Vector3D(0,0,1), new Vector3D(0,1,0));
	}

	public ChatTargetBox() {
		items = new ArrayList();
		
		c08 = KWTManager.getLibrary().getImage("c08");
		back = KWTManager.getLibrary().getImage("chattargetback");
		
		setCursor(KWTManager.getLibrary().getCursor("finger"));
		// Starts with only the area target, so paint has an item to draw before the first setData.
		items.add(new Item(ITEM_AREA));
	}
	
	/**
	 * Rebuilds the list for normal play. Area and all are always added. Guild and party are added
	 * only when the user belongs to one, each channel target only when the user holds the matching
	 * items, and the GM target only for a GM or assistant. Existing tells are re-created at the
	 * end and the old selection is found by type and eid. For example, if guild was selected and
	 * the user has left the guild, nothing matches and selection falls back to index 0 (area).
	 */
	public void setData(int stagemode, UserData ud) {
		ArrayList newItems = new ArrayList();
		newItems.add(new Item(ITEM_AREA));
		newItems.add(new Item(ITEM_ALL));
		if (ud.info.guild > 0) {
			newItems.add(new Item(ITEM_GUILD));
		}
		if (ud.info.partyid != 0) {
			newItems.add(new Item(ITEM_PARTY));
		}
		
		// The returned value is used as a count; zero hides the target, and a positive count is
		// shown in the label.
		int num = ud.items.hasItems(15, 32);
		if (num > 0) {
			newItems.add(new Item(ITEM_CHANNEL, num));
		}
		
		num = ud.items.hasItems(15, 33);
		if (num > 0) {
			newItems.add(new Item(ITEM_ALLCH, num));
		}
		
		//GM권한이 있으면 새로운 모드 출력
		if (ud.info.isGM() || ud.info.isGMAssistant()) {
			newItems.add(new Item(ITEM_GMALLCH));
		}
		
		for (int l=0;l<items.size();l++) {
			Item item = (Item)items.get(l)	;
			if (item.type == ITEM_TELL) {
				newItems.add(new Item(item.eid, item.ui));
			}
		}
		
		// Captured before items is replaced; every non-tell item has eid -1, so seleid -1 makes
		// the match depend on type alone.
		int seltype = (items.size() == 0) ? ITEM_AREA : ((Item)(items.get(selected))).type;
		int seleid = (seltype!=ITEM_TELL) ? -1 : ((Item)(items.get(selected))).eid;
		selected = 0;
		for (int l=0;l<newItems.size();l++) {
			Item item = (Item)newItems.get(l)	;
			if (item.type == seltype && item.eid == seleid) {
				selected = l;
				break;
			}
		}
		items = newItems;
	}	
	
	/**
	 * Same rebuild as setData for the other mode: roten (only when lounge), all, then the
	 * carried-over tells. A previously selected area target finds no match here, so selection
	 * resets to index 0.
	 */
	public void setRotenData(boolean lounge) {
		ArrayList newItems = new ArrayList();
		if (lounge) {
			newItems.add(new Item(ITEM_ROTEN));
		}		
		newItems.add(new Item(ITEM_ALL));
		
		for (int l=0;l<items.size();l++) {
			Item item = (Item)items.get(l)	;
			if (item.type == ITEM_TELL) {
				newItems.add(new Item(item.eid, item.ui));
			}
		}
		
		int seltype = (items.size() == 0) ? ITEM_AREA : ((Item)(items.get(selected))).type;
		int seleid = (seltype != ITEM_TELL) ? -1 : ((Item)(items.get(selected))).eid;
		selected = 0;
		for (int l=0;l<newItems.size();l++) {
			Item item = (Item)newItems.get(l)	;
			if (item.type == seltype && item.eid == seleid) {
				selected = l;
				break;
			}
		}
		items = newItems;
	}
	
	/**
	 * Adds or refreshes a tell target. An existing entry with the same eid or user id hash is
	 * moved to the end, and the index keeps pointing at the same item. For example, with [area,
	 * all, tellA, tellB] and tellB selected (3), re-adding tellA (index 2) gives [area, all,
	 * tellB, tellA] and selected becomes 2. When select is set, the moved or new entry becomes
	 * selected.
	 */
	public synchronized void addTell(int eid, UserInfo ui, boolean select) {
		for (int l=0;l<items.size();l++) {
			Item i = (Item)items.get(l);
			if (i.eid == eid || (i.ui != null && i.ui.useridhash == ui.useridhash)) {
				i.eid = eid;
				items.remove(l);
				items.add(i);
				if (select || selected == l) {
					selected = items.size()-1;
				} else {
					if (selected > l) {
						selected--;
					}
				}
				repaint();
				return;
			}
		}
		items.add(new Item(eid, ui));
		if (select) {
			selected = items.size()-1;
		}
		repaint();
	}
	
	/**
	 * Stops at the first entry whose eid or user id hash matches and leaves the tell-type check to
	 * Item.updateTellUserInfo.
	 */
	public synchronized void updateTellUserInfo(UserInfo ui) {
		for (int l=0;l<items.size();l++) {
			Item i = (Item)items.get(l);
			if (i.eid == ui.entryid || (i.ui != null && i.ui.useridhash == ui.useridhash)) {
				i.updateTellUserInfo(ui);
				repaint();
				break;
			}
		}
	}
	
	public synchronized Item getSelectedItem() {
		if (selected >= 0 && selected < items.size()) return (Item)items.get(selected); 
		else return null;
	}
	
	/**
	 * No range check here; getSelectedItem returns null for an out-of-range index.
	 */
	public synchronized void setSelectedIndex(int i) {
		this.selected = i;
		repaint();
	}
	
	public synchronized void ctrlTypeSelect(int i) {
		// key codes: 81 'Q', 82 'R', 87 'W', 69 'E'
		switch (i) {
		// Any list built by setData, setRotenData or the constructor holds at most one of area and
		// roten, so calling setType for both selects whichever is present.
		case 81:
			setType(ITEM_AREA);
			setType(ITEM_ROTEN);
			break;
		case 82 : 
			setType(ITEM_ALL); 
			break;
		case 87 : 
			setType(ITEM_GUILD); 
			break;
		case 69 : 
			setType(ITEM_PARTY); 
			break;
		}
	}
	
	/**
	 * Moves to the next tell target in the given direction, wrapping at both ends of the list. If
	 * no other tell exists, the loop returns to its start and the selection is unchanged.
	 */
	public synchronized void ctrlSpeakSelect(boolean up) {
		int cur = selected + (up ? 1 : -1);
		if (cur < 0) cur = items.size()-1;
		if (cur >= items.size()) cur = 0;
		while(cur != selected) {
			if (((Item)items.get(cur)).type == ITEM_TELL) {
				selected = cur;
				break;
			}
			cur += (up ? 1 : -1);
			if (cur < 0) cur = items.size()-1;
			if (cur >= items.size()) cur = 0;
		}
	}
	
	/**
	 * Selects the first item with this eid; an unknown eid leaves the selection unchanged.
	 */
	public synchronized void setReplyTarget(int eid) {
		for (int i=0;i<items.size();i++) {
			if (((Item)items.get(i)).eid == eid) {
				selected = i;
				break;
			}
		}
	}
	
	/**
	 * Selects the first item of type t; if no such item is in the list, the selection is
	 * unchanged.
	 */
	public synchronized void setType(int t) {
		for (int i=0;i<items.size();i++) {
			if (((Item)items.get(i)).type == t) {
				selected = i;
				break;
			}
		}
	}
	
	public void showShortPopup() {
		if (!popupshow) {
			showPopup();
		}
	}
	
	public synchronized void paint(KWTGraphics g) {
		drawBack(0, 0,0, bnd.w, bnd.h, g);

		// The closed box paints only the selected target, across its whole bounds.
		if (items.size() > 0) {
			Object selitem = items.get(selected);
			if (selitem!=null) ((Item)selitem).paint(0, 0,bnd.w, bnd.h, g);
		}
		
		// Blending is turned off before children paint, because drawBack leaves it enabled.
		g.kglSetEnable(3042, false);
		super.paint(g);
	}

	/**
	 * Clears the list and resets the index to 0; until items are added, the box paints only its
	 * background.
	 */
	public void removeAllItems() {
		items.clear();
		setSelectedIndex(0);
	}
	
	/**
	 * Type 0 draws a grey frame with a fill inset by 1 unit. Type 2, the highlighted popup row,
	 * skips the frame. Both set a tint with kglColor1ui before drawing the back texture.
	 */
	public void drawBack(int type, float x, float y, float w, float h, KWTGraphics g) {
		g.kglSetEnable(3042, true);
        g.kglSetBlend(1);

        if (type != 2) {
			g.kglColor1ui(0x999999ff);
			c08.draw(x, y, w, h, g);
			g.kglColor1ui(0xff);
			c08.draw(x+1, y+1, w-2, h-2, g);
        }

		switch (type) {
		case 0: g.kglColor1ui(0x4080ff); break;
		case 1: g.kglColor1ui(0xcc3300ff); break;
		case 2: g.kglColor1ui(0xcc3300ff); break;
		}
		back.draw(x, y, w, h, g);
	}
	
	/**
	 * Events 501 and 505 open the popup and 506 plays sound 1002; every event still reaches the
	 * superclass handler afterwards.
	 */
	public boolean processMouseEvent(MouseEvent e) {
		switch (e.getID()) {
		case 501:
		case 505:
			showPopup();
			break;
		case 506:
			{
				playSound(1002);
			} break;
		}
		return super.processMouseEvent(e);
	}
	
	protected void showPopup() {
		// With one entry or none there is nothing to choose, so no popup opens.
		if (items.size() <= 1) return;
		
		Popup pop;
		// The popup snapshots items and selected, so both are read under the lock.
		synchronized(this) {
			pop = new Popup(this, selected);
			KWTMatrix m = getGlobalMatrix(new KWTMatrix());
			Vector2D v = m.transform(new Vector2D(0,0));
			pop.p.setPosition(v.x, v.y);
			pop.bnd.set(bnd);
			// Keeps bnd.y + bnd.h equal to the box's. For example, a box of height 24 with area,
			// all and guild rows gives 24+24+36 = 84, so y drops by 60.
			pop.bnd.y -= pop.getPreferredHeight() - bnd.h;
			pop.bnd.h = pop.getPreferredHeight();
			pop.updateMatrix();
		}
		
		popupshow = true;
		pop.show(getKWTManager());
		popupshow = false;
	}
	
	/**
	 * Modal list of all targets opened by showPopup. It tracks its own highlighted index and
	 * commits it to the box only on a click or Enter.
	 */
	public static class Popup extends Window {
		
		protected ChatTargetBox box;
		protected int starttime;
		/**
		 * Snapshot of box.items taken at construction; pr holds the matching row rectangles in the
		 * same order.
		 */
		protected Item[] pi;
		
		protected Rect2D[] pr;

		protected int selected;
		
		public Popup(ChatTargetBox b, int sel) {
			box = b;
			selected = sel;
			
			pi = (Item[])b.items.toArray(new Item[b.items.size()]);
			pr = new Rect2D[pi.length];
			// Rows are laid out from y = preferred height toward 0, so item 0 has the largest y;
			// guild rows are 36 high and all others 24.
			float lasty = getPreferredHeight();
			for (int l=0;l<pi.length;l++) {
				int rowH = (pi[l].type != ITEM_GUILD) ? 24 : 36;
				pr[l] = new Rect2D();
				pr[l].set(0, lasty-rowH, b.bnd.w, rowH);
				lasty -= rowH;
			}
			
			setCursor(KWTManager.getLibrary().getCursor("finger"));
			setModal(true);
		}
		
		/**
		 * Sum of the row heights, matching the constructor's layout; pi must be set before this is
		 * called.
		 */
		public int getPreferredHeight() {
			int h = 0;
			for (int l=0;l<pi.length;l++) {
				h += pi[l].type != ITEM_GUILD ? 24 : 36;
			}
			return h;
		}
		
		public void start() {
			requestDrag();
			requestFocus();
			starttime = Clock.time();
			super.start();
		}
		
		public void paint(KWTGraphics g) {
			box.drawBack(0, 0,0, bnd.w, bnd.h, g);
			// The highlighted row is drawn with drawBack type 2 on top of the full background,
			// before the items and separators.
			if (selected != -1) {
				Rect2D r = pr[selected];
				box.drawBack(2, r.x, r.y, r.w, r.h, g);
			}
			
			for (int l=0;l<pi.length;l++) {
				Rect2D r = pr[l];
				// Every row except the last gets a 2-unit separator centred on its y edge.
				if (l < pi.length-1) {
					drawSeparator(r, g);
				}
				pi[l].paint(r.x, r.y, r.w, r.h, g);
			}
		}
		
		protected void drawSeparator(Rect2D r, KWTGraphics g) {
			g.setFill(0x3366ff);
			g.fillRect(r.x+2, r.y-1, r.w-4, 2, 0);
		}
		
		public boolean processMouseEvent(MouseEvent e) {
			switch (e.getID()) {
			// Once 200 clock units have passed since start, 502 falls through to the commit case.
			case 502:
				// ignore a click arriving right after the popup opened
				if (Clock.time() < starttime+200) {
					break;
				}
			case 501:
			case 16385:
				// selected is -1 when the pointer is outside every row; the popup then closes
				// without changing the box.
				if( selected >= 0 ) {
					box.setSelectedIndex(selected);
					box.postActionEvent(e.getModifiers());
				}
				disappear();
				break;
			case 503:
			case 504:
			case 506:
			case 507:
			case 16387:
				//check on selection
				int s = getSelectedIndex(e.getX(), e.getY());
				// Repaints only when the hover moves to a different row or off all rows (-1).
				if (s != selected) {
					selected = s;
					repaint();
				}
			}
			// Every mouse event is consumed before it is passed to the superclass.
			e.consume();
			return super.processMouseEvent(e);
		}
		
		public boolean processKeyEvent(KeyEvent e) {
			// 401 = key pressed; 38 up, 40 down, 10 enter
			if (e.getID() == 401) {
				int c = e.getKeyCode();
				if (c == 38) {
					// Clamped to the last row; starting from -1, either arrow key lands on row 0.
					selected++;
					if (selected >= pr.length) selected = pr.length-1;
					repaint();
				} else if (c == 40) {
					selected--;
					if (selected < 0) selected = 0;
					repaint();
				} else if (c == 10) {
					if( selected >= 0 ) {
						box.setSelectedIndex(selected);
						box.postActionEvent(e.getModifiers());
					}
					disappear();
				}
			}
			return super.processKeyEvent(e);
		}
		
		protected int getSelectedIndex(float x, float y) {
			// Returns -1 outside the window bounds. Rows are half-open, so a point on a shared
			// edge belongs to the row with the larger y.
			if (x < 0 || x >= bnd.w || y < 0 || y >= bnd.h) return -1;
			for (int l=0;l<pr.length;l++) {
				Rect2D r = pr[l];
				if (x >= r.x && x < r.x+r.w && y >= r.y && y < r.y+r.h) return l;
			}
			return -1;
		}
		
		/**
		 * Adds each row's (x, y) corner to result, transformed to global coordinates in a pooled
		 * vector, before the superclass adds its own points.
		 */
		protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm) { 
			for (int i=0;i<pr.length;i++) {
				Vector2D v = Vector2DPool.get();
				v.set(pr[i].x, pr[i].y).transform(getGlobalMatrix(tmpm.init()));
				System.err.println("target!!! : "+v+", ChatTargetBox");
				result.add(v);
			}
			super.getControlComponents(result, cclip, tmpm);
		}
	}
}
