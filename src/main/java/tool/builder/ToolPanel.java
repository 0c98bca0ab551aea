/*
 * Builds the builder's tool palette, a two-column grid of toggle buttons sharing one
 * CheckboxGroup, with one button per entry of the parallel tools and icons arrays. Button clicks
 * are turned into tool ids and passed to the layouting sheet, and toolSelected maps an id back to
 * its button, so setLayoutingSheet must be called before any click arrives. A double click on the
 * fourth button resets the sheet's view point and magnification. The last four buttons carry
 * handlers that open a popup menu and a modal ValueInputDialog to edit the stroke width, corner
 * round or rectangle kind of the sheet's template figure for that tool.
 */
package tool.builder;

import raldelin.geom.Vector2D;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.DrawingObject;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.basic.CRectangle;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.SimplePopupMenu;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseEvent;

import tool.DragField;
import tool.ELabel;

public class ToolPanel extends Container {

	BuilderLayoutingSheet sheet;
	IconToggleButton[]    buttons;
	CheckboxGroup         gr;

	KWTColor  b = new KWTColor(208,208,208);

	// tool ids, in the same order as icons and helpMsgs
	int[] tools = {
		801,        803, 
		812,        813,
		805,        808,
		804,        807,
	};
	/**
	 * Image names looked up through KWTBuilder.getImage; entry i must match tools[i], so adding a
	 * tool means adding an entry here as well.
	 */
	String[] icons = {
		"arrow" ,            "text"         ,            "panscroll"      ,   "loupe"
	 ,  "framerect"        , "fillrect"      ,            "framecircle"    , "fillcircle"
	};
	String[] helpMsgs = {
		 "Point" ,           "Text Input"   , "Pan/Scroll"      , "Zoom"
	 ,  "Draw Rectangle"   , "Rectangle with Fill" ,            "Draw Circle"    , "Circle with Fill"
	};

	ToolPanel(){
		ELabel l0 = new ELabel("TOOLS");
		l0.setRect(25, 12, 60, 16);
		this.add(l0);

		gr = new CheckboxGroup();
		// The button count comes from tools.length, so icons must have at least that many entries.
		buttons = new IconToggleButton[tools.length];
		for(int i=0; i<tools.length; i++)
			buttons[i] = new IconToggleButton(KWTBuilder.getImage(icons[i]), b, 3, 3, gr);

		for(int i=0; i<tools.length; i++){
			// Two columns on a 48-pixel step: button 5 has ix 1 and iy 2, so it is placed at x 56,
			// y 134, 38 pixels square.
			int ix = i % 2, iy = i / 2;
			buttons[i].setRect(8 + ix * 48, 38 + iy * 48, 38, 38);
			// The panel hears both action and mouse events from each button, handled by
			// actionPerformed and mouseClicked below.
			buttons[i].addActionListener(this);
			buttons[i].addMouseListener(this);
			this.add(buttons[i]);
		}
		// The first tool starts selected in both the button and the group; the sheet is not told
		// about it here.
		buttons[0].setSelected(true);
		gr.setSelectedCheckbox(buttons[0]);

		// Indices 4 to 7 are the rectangle and circle entries of tools, so reordering the arrays
		// means updating these lines too.
		buttons[4].setRightButtonHandler(new frameRectAttr());// frameRect.
		buttons[5].setRightButtonHandler(new fillRectAttr());// fillRect.
		buttons[6].setRightButtonHandler(new frameCircleAttr());// frameCircle.
		buttons[7].setRightButtonHandler(new fillCircleAttr());// fillCircle.
	}

	/**
	 * Finds the source button by identity, forwards its tool id to the sheet and consumes the
	 * event.
	 */
	public void actionPerformed(ActionEvent e){
		for(int i=0; i<tools.length; i++){
			if(e.getSource() == buttons[i]){
				sheet.toolSelected(tools[i]);
				e.consume();
				break;
			}
		}
	}

	public void mouseClicked(MouseEvent e){
		for(int i=0; i<tools.length; i++){
			// Only a double click (click count 2 or more) on button 3 resets the view to the
			// origin at magnification 1 and then requests a repaint.
			if(e.getSource() == buttons[3] && e.getClickCount() >= 2){
				sheet.setShowPoint(0, 0);
				sheet.varyMagnification(1);
				sheet.want_repaint();
				e.consume();
				break;
			}
		}
	}

	public void setLayoutingSheet(BuilderLayoutingSheet sh){
		sheet = sh;
	}
	/**
	 * Mirrors a tool change made elsewhere; an id not found in tools leaves the current selection
	 * unchanged.
	 */
	public void toolSelected(int t){
		for(int i=0; i<tools.length; i++){
			if(tools[i] == t){
				buttons[i].setSelected(true);
				gr.setSelectedCheckbox(buttons[i]);
				break;
			}
		}
	}
	public void paint(KWTGraphics g){
		g.setFill(KWTBuilder.pbackfill);
		// Background is inset 4 pixels on every side with a corner radius of 4.
		g.fillRect(4, 4, bnd.w - 8, bnd.h - 8, 4);
		super.paint(g);
	}
	public KWTCursor getCursor(){
		// The cursor is delegated to the sheet, so it is null until setLayoutingSheet has been
		// called.
		if(sheet != null) return sheet.getCursor();
		return null;
	}

	/**
	 * Fetches the template figure for tool 805 from the sheet's figure keeper; the third menu
	 * entry depends on whether its object is now a Rectangle or a CRectangle, and it offers a
	 * switch to the other type.
	 */
	public class frameRectAttr extends RightButtonHandler {
		public void doProc(MouseEvent e){
			DrawingFigure fig = sheet.getFigureKeeper().getRectTypeFigure(805);
			DrawingObject obj = fig.getDrawingObject();
			String[] s = null;
			if(obj instanceof Rectangle) s = new String[]{"Width", "Round", "switch CRECT"};
			else s = new String[]{"Width", "Round", "switch RECT"};
			SimplePopupMenu popupMenu = new SimplePopupMenu((Container)e.getSource(), e.getX(), e.getY(), s);
			// cmd is compared by calling equals on each literal, so a null result from choice
			// matches no branch and nothing changes.
			String cmd = popupMenu.choice();
			Stroke stroke = fig.getInnerStroke();
			float p, round = 0;
			// round stays 0 when the object is neither type.
			if(obj instanceof Rectangle) round = ((Rectangle)obj).round;
			else if(obj instanceof CRectangle) round = ((CRectangle)obj).round;
			p = stroke.getWidth();
			if("Width".equals(cmd)){
				ValueInputDialog val =
					new ValueInputDialog((Container)e.getSource(),
							e.getX(), e.getY(), "Enter width", p);
				p = val.getValue();
				// A negative result, which the dialog returns as -1 on Cancel, leaves the width
				// unchanged.
				if(p >= 0) stroke.setWidth(p);
			} else if("Round".equals(cmd)){
				ValueInputDialog val =
					new ValueInputDialog((Container)e.getSource(),
							e.getX(), e.getY(), "Enter round", round);
				round = val.getValue();
				if(round >= 0){
					if(obj instanceof Rectangle) ((Rectangle)obj).round = round;
					else if(obj instanceof CRectangle) ((CRectangle)obj).round = round;
				}
			} else if("switch CRECT".equals(cmd)){
				// The switch copies position, size and round into the other type and replaces the
				// figure's drawing object.
				CRectangle crect = new CRectangle(((Rectangle)obj).x, ((Rectangle)obj).y, ((Rectangle)obj).w, ((Rectangle)obj).h, ((Rectangle)obj).round);
				fig.setDrawingObject(crect);
			} else if("switch RECT".equals(cmd)){
				Rectangle re = new Rectangle(((CRectangle)obj).x, ((CRectangle)obj).y, ((CRectangle)obj).w, ((CRectangle)obj).h, ((CRectangle)obj).round);
				fig.setDrawingObject(re);
			}
		}
	}
	/**
	 * Same steps as frameRectAttr, applied to the figure for tool 808.
	 */
	public class fillRectAttr extends RightButtonHandler {
		public void doProc(MouseEvent e){
			DrawingFigure fig = sheet.getFigureKeeper().getRectTypeFigure(808);
			DrawingObject obj = fig.getDrawingObject();
String[] s = null;
			if(obj instanceof Rectangle) s = new String[]{"Width", "Round", "switch CRECT"};
			else s = new String[]{"Width", "Round", "switch RECT"};
			SimplePopupMenu popupMenu = new SimplePopupMenu((Container)e.getSource(), e.getX(), e.getY(), s);
			String cmd = popupMenu.choice();
			Stroke stroke = fig.getInnerStroke();
			float p, round = 0;
			if(obj instanceof Rectangle) round = ((Rectangle)obj).round;
			else if(obj instanceof CRectangle) round = ((CRectangle)obj).round;
			p = stroke.getWidth();
			if("Width".equals(cmd)){
				ValueInputDialog val =
					new ValueInputDialog((Container)e.getSource(),
							e.getX(), e.getY(), "Enter width", p);
				p = val.getValue();
				if(p >= 0) stroke.setWidth(p);
			} else if("Round".equals(cmd)){
				ValueInputDialog val =
					new ValueInputDialog((Container)e.getSource(),
							e.getX(), e.getY(), "Enter round", round);
				round = val.getValue();
				if(round >= 0){
					if(obj instanceof Rectangle) ((Rectangle)obj).round = round;
					else if(obj instanceof CRectangle) ((CRectangle)obj).round = round;
				}
			} else if("switch CRECT".equals(cmd)){
				CRectangle crect = new CRectangle(((Rectangle)obj).x, ((Rectangle)obj).y, ((Rectangle)obj).w, ((Rectangle)obj).h, ((Rectangle)obj).round);
				fig.setDrawingObject(crect);
			} else if("switch RECT".equals(cmd)){
				Rectangle re = new Rectangle(((CRectangle)obj).x, ((CRectangle)obj).y, ((CRectangle)obj).w, ((CRectangle)obj).h, ((CRectangle)obj).round);
				fig.setDrawingObject(re);
			}
		}
	}
	/**
	 * Offers only a Width entry and edits the stroke width of the figure for tool 804; the menu is
	 * shown before the figure is looked up.
	 */
	public class frameCircleAttr extends RightButtonHandler {
		public void doProc(MouseEvent e){
			SimplePopupMenu popupMenu = new SimplePopupMenu((Container)e.getSource(), e.getX(), e.getY(), new String[]{"Width"});
			String cmd = popupMenu.choice();
			DrawingFigure fig = sheet.getFigureKeeper().getRectTypeFigure(804);
			Stroke stroke = fig.getInnerStroke();
			float p = stroke.getWidth();
			if("Width".equals(cmd)){
				ValueInputDialog val =
					new ValueInputDialog((Container)e.getSource(),
							e.getX(), e.getY(), "Enter width", p);
				p = val.getValue();
				if(p >= 0) stroke.setWidth(p);
			}
		}
	}
	/**
	 * Same as frameCircleAttr, applied to the figure for tool 807.
	 */
	public class fillCircleAttr extends RightButtonHandler {
		public void doProc(MouseEvent e){
			SimplePopupMenu popupMenu = new SimplePopupMenu((Container)e.getSource(), e.getX(), e.getY(), new String[]{"Width"});
			String cmd = popupMenu.choice();
			DrawingFigure fig = sheet.getFigureKeeper().getRectTypeFigure(807);
			Stroke stroke = fig.getInnerStroke();
			float p = stroke.getWidth();
			if("Width".equals(cmd)){
				ValueInputDialog val =
					new ValueInputDialog((Container)e.getSource(),
							e.getX(), e.getY(), "Enter width", p);
				p = val.getValue();
				if(p >= 0) stroke.setWidth(p);
			}
		}
	}

	/**
	 * Modal window with a DragField and OK and Cancel buttons; value holds the field's latest
	 * value, or -1 after Cancel, and getValue returns it once the dialog ends.
	 */
	public class ValueInputDialog extends Window implements ActionListener {
		// Message Dialog Window
		Fill   backfill = new Fill(160,160,160,255);
		Stroke dialogframei = new Stroke(2,new KWTColor(150,150,150),2f,1f);
		Stroke dialogframeo = new Stroke(1,new KWTColor(0,0,0),1f, 1f);
		TextFigure   titleFigure;
		DragField val;
		FlatButton ok;
		FlatButton cancel;
		String text;
		float  value, gx, gy, bw, bh;

		final KWTMatrix m = new KWTMatrix();
		final Vector2D vec = new Vector2D();
		Container root;
	
		ValueInputDialog(Container base, String titleMessage){
			this(base, 300, 300, titleMessage, "OK", "Cancel", 0);
		}
		ValueInputDialog(Container base, float x, float y, String titleMessage, float v){
			this(base, x, y, titleMessage, "OK", "Cancel", v);
		}
		ValueInputDialog(Container base, float lx, float ly,
		 	String titleMessage, String okMsg, String cancelMsg, float v){
			// Maps the point given in base's coordinates into global coordinates with base's
			// global matrix, so the dialog, which is added to the root container, opens at the
			// click position; m and vec are reused as scratch objects.
			base.getGlobalMatrix(m.init()).transform(vec.set(lx, ly));
			gx = vec.x; gy = vec.y;
			root = (Container)base.getRootContainer();

			// Height is 80 without a title and 100 with one; because the field and buttons are
			// placed from bnd.h, a title moves the field from y 10 to y 30 and the buttons from y
			// 40 to y 60.
			setRect(gx, gy, 150, 80);
			if(titleMessage != null && titleMessage.length() > 0){
				titleFigure = new TextFigure(titleMessage);
				titleFigure.setRect(20, 10, 200, 20);
				titleFigure.setColor(CosmicStyle.black);
				titleFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
				addFigure(titleFigure);
				setRect(gx, gy, 150, 100);
			}
			val = new DragField(true);
			val.setFixParam(0.05f, 1, 0 , 50);
			val.setRect(30, bnd.h - 70, 60, 16);
			val.setValue(v);
			val.dynamicChange(true);
			value    = v;
			ok = new FlatButton(okMsg);
			ok.setRect(30, bnd.h - 40, 50, 20);
			cancel = new FlatButton(cancelMsg);
			cancel.setRect(90, bnd.h - 40, 50, 20);
			add(val);
			add(ok);
			add(cancel);
			// Action events from the field update value in actionPerformed, so a drag is kept even
			// before OK is pressed.
			val.addActionListener(this);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			// The dialog is attached to the root container and marked modal here; it is only run
			// when getValue calls start.
			root.add(this);
			setModal(true);
		}
	
		public void actionPerformed(ActionEvent e){
			if(e.getSource() == val){
				value = val.getValue();
			} else if(e.getSource() == cancel){
				// -1 marks a cancel; callers accept only non-negative results, so a cancelled
				// dialog changes nothing.
				value = -1;
				end();
			} else if(e.getSource() == ok){
				value = val.getValue();
				end();
			}
			e.consume();
		}
	
		public void paint(KWTGraphics g){
			g.setFill(backfill);
			g.fillRect(0, 0, bnd.w, bnd.h,4f);
			g.setStroke(dialogframei, dialogframeo);
			g.drawRect(0, 0, bnd.w, bnd.h,4f);
			super.paint(g);
		}
		public float getValue(){
			// this is a modal dialog.
			val.requestFocus();
			// start runs the modal dialog and returns after OK or Cancel has called end, so value
			// holds the final choice.
			super.start();
			return value;
		}
	}

}
