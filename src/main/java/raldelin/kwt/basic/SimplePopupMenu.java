/*
 * Modal pop-up menu: a window the size of the root container that shows a list of strings at a
 * point given in another component's coordinates. choice starts the window and returns result.
 * result is set to the chosen string by an item or action event, which then calls end. The inner
 * list fires an action only when press and release land on the same row. A press outside the list
 * rectangle posts an action event with an empty command, sourced from the list.
 */
package raldelin.kwt.basic;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DefaultListCellRenderer;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.ListCellRenderer;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.MouseEvent;

public
class SimplePopupMenu extends Window implements ActionListener{
	static final Fill backfill = new Fill(80,100,80,255);
	static final Fill midnightbluefill = new Fill(25, 25, 112, 255);

	Stroke menuframei = new Stroke(2, new KWTColor(150, 150, 150), 2f, 1f);
	Stroke menuframeo = new Stroke(1, new KWTColor(0, 0, 0), 1f, 1f);

	Vector2D	bound = new Vector2D();
	MenuListPanel	popupMenu;
	/**
	 * Empty until a selection or action event sets it, so choice returns "" if neither has
	 * happened.
	 */
	String		result = "";

	GLFont font;
	Component base;
	Container root;

	Rectangle
		popuprect = new Rectangle();
	float
		gx, gy, bw, bh;

	final KWTMatrix gmatrix = new KWTMatrix();
	final Vector2D vec = new Vector2D();
	
	public
	SimplePopupMenu(Component base, float x, float y, String[] menus){
		font = KWTManager.getLibrary().getFont("gothic");

		this.base = base;
		// Converts (x,y) from base's local space into global coordinates; because this window sits
		// at (0,0) over the root, the list is placed there directly.
		base.getGlobalMatrix(gmatrix.init()).transform(vec.set(x, y));
		gx = vec.x;
		gy = vec.y;
		root = (Container)base.getRootContainer();

		// Finds the longest label. Starting chars at -1 makes the first entry win even if it is
		// empty, and ties keep the earliest. An empty menus array leaves index at -1, so the width
		// lookup below throws.
		int chars = -1;
		int index = -1;
		for(int i=0; i<menus.length; i++){
			if(menus[i].length() > chars){
				chars = menus[i].length();
				index = i;
			}
		}

		popupMenu = new MenuListPanel();
		popupMenu.setCellHeight(24f);
		popupMenu.setDocumentData(menus);
		popupMenu.getPreferredSize(bound);
		// The preferred size supplies only the height; the width is the longest label's string
		// width plus 2 per character, so a 7-character label 50 wide gives 64.
		bound.x = font.getStringWidth(menus[index]) + chars*2;
		popupMenu.setRect(gx, gy, bound.x, bound.y);

		popuprect.set(gx, gy, bound.x, bound.y, 0);
	
		popupMenu.addActionListener(this);
		popupMenu.addItemListener(this);
		this.add(popupMenu);
		// The window spans the whole root so mousePressed sees clicks anywhere, including outside
		// the list.
		this.setRect(0f, 0f, root.bnd.w, root.bnd.h);
		root.add(this);
		this.setModal(true);

		this.addMouseListener(this);
	}

	public 
	String choice(){
		super.start();
		this.requestFocus();
		return result;
	}

	public 
	void itemStateChanged(ItemEvent e){
		if(e.getStateChange() == 1){
			result = (String)e.getItem();
			end();
		}
	}

	public 
	void actionPerformed(ActionEvent e){
		result = e.getActionCommand();
		end();
	}

	
	@Override
	public void paint(KWTGraphics g){
		g.setFill(backfill);
		popuprect.fill(g);

		g.setStroke(menuframei, menuframeo);
		super.paint(g);

		// The outline is drawn after super.paint so the list cells do not cover it.
		popuprect.draw(g);
	}

	@Override
	public void mousePressed(MouseEvent e){
		float x = e.getX();
		float y = e.getY();
		// A press outside the list rectangle posts an empty-command action event sourced from the
		// list, and the press is consumed so nothing beneath reacts.
		if(! popuprect.contains((float)x, (float)y)){
			ActionEvent actev = new ActionEvent(33024, e.getModifiers(), "");
			actev.setSource(popupMenu);
			KWTManager.getEventQueue().postEvent(actev);
			e.consume();
		}
	}
	
	class MenuListPanel extends ListPanel{
		/**
		 * Row index of the last press that hit a row; -1 until then.
		 */
		int pos;

		public MenuListPanel(){
			this(String.class.getName());
		}

		public MenuListPanel(String clazzName){
			super(clazzName);
			pos = -1;
		}

		public void mousePressed(MouseEvent e){
			super.mousePressed(e);
			int i = locationToIndex(e.getX(), e.getY());
			if(i >= 0) pos = i;
		}

		public void mouseReleased(MouseEvent e){
			super.mouseReleased(e);
			int i = locationToIndex(e.getX(), e.getY());
			if(i >= 0){
				// Fires only if the release lands on the row that was pressed, so pressing one row
				// and releasing on another does nothing.
				if(pos == i){
					setActionCommand((String)getSelectedItem());
					postActionEvent(e.getModifiers());
				}
			}
		}

		public
		ListCellRenderer createListCellRenderer(String clazzName){
			return new BasicListCellRenderer();
		}

		public class BasicListCellRenderer extends DefaultListCellRenderer{
			public BasicListCellRenderer(){

				TextStyle s = new TextStyle("gothic");
				Vector2D spacing = new Vector2D(2f, 0f);
				// Renderer entries 0 to 4 all get the gothic style and 2-unit horizontal spacing;
				// entries 2 to 4 then get white text on midnight blue.
				for(int i=0; i<5; i++){
					setTextStyle(i, s);
					setTextAlignment(4);
					setIntercellSpacing(i, spacing);
				}
				setTextColor(0, CosmicStyle.black);
				setTextColor(1, CosmicStyle.gray3);
				setTextColor(2, CosmicStyle.white);
				setTextColor(3, CosmicStyle.white);
				setTextColor(4, CosmicStyle.white);

				setBackgroundFill(0, CosmicStyle.gray4fill);
				setBackgroundFill(1, CosmicStyle.gray4fill);
				setBackgroundFill(2, midnightbluefill);
				setBackgroundFill(3, midnightbluefill);
				setBackgroundFill(4, midnightbluefill);
			}
		}
	}

}
